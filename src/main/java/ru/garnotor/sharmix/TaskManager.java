/*
 * Runs at most one upload and one download for an activity, owning one spinner dialog. setupTask
 * makes itself the task's tracker, then starts it; the task then calls showPD, onProgress and
 * onComplete. onComplete clears both tasks and turns failure results into alert dialogs.
 * retainTask and handleRetainedTask move a running task across a configuration change: the old
 * manager detaches it, and the new one attaches it with the new activity as listener and replays
 * its last status text.
 */
package ru.garnotor.sharmix;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.net.UnknownHostException;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class TaskManager implements DialogInterface.OnCancelListener {

	private ProgressDialog pd = null;
	private SenderTask stask = null;
	private DownloadTask dtask = null;
	/**
	 * handleRetainedTask casts this to ILoadingFinishedListener, so it must be an activity
	 * implementing it.
	 */
	private Context con;

	public TaskManager(Context activity) {
		this.con = activity;
		initPD();
	}

	private void initPD() {
		pd = new ProgressDialog(con);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Back key and outside touches do not cancel the dialog; onCancel runs only if it is
		// cancelled in code.
		pd.setCancelable(false);
		pd.setOnCancelListener(this);
	}

	public void setupTask(SenderTask asyncTask, String... params) {
		stask = asyncTask;
		stask.setProgressTracker(this);
		stask.execute(params);
	}

	public void setupTask(DownloadTask asyncTask, Object... params) {
		dtask = asyncTask;
		dtask.setProgressTracker(this);
		dtask.execute(params);
	}

	public void onProgress(String progress) {
		// Shows the dialog again when a task is tracked but the dialog is hidden, as after
		// reattaching.
		if (!pd.isShowing() && (stask != null || dtask != null))
			showPD();

		pd.setMessage(progress);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (stask != null) {
			stask.cancel(true);
			stask = null;
		}
		if (dtask != null) {
			dtask.cancel(true);
			dtask = null;
		}
		dismissPD();
	}

	public void onComplete(Object r) {
		dismissPD();
		stask = null;
		dtask = null;
		// UnknownHostException is checked before other exceptions; PhotoObject or
		// PhotoAnswerObject results show nothing.
		if (r == null) {
			// Something went wrong
			showError("Unexpected error");
		} else if (r instanceof UnknownHostException) {
			showError(con.getString(R.string.er_nointernet));
		} else if (r instanceof Exception) {
			showError(ExceptionUtils.getMessage((Exception) r));
		} else if (r instanceof ErrorMessageObject) {
			ErrorMessageObject emo = (ErrorMessageObject) r;
			showMessage(emo.title, emo.descr);
		}
	}

	/**
	 * Prefers the upload over the download; clearing the tracker stops callbacks from reaching the
	 * old dialog.
	 */
	public Object retainTask() {
		AsyncTask task=null;
		if (stask != null)
		{
			task = stask;
			stask.setProgressTracker(null);
		}
		else if (dtask != null){
			task = dtask;
			dtask.setProgressTracker(null);
		}
		
		return task;
	}
	
	public void showPD(){
		// Show failures, such as a window no longer present, are ignored.
		try{
			pd.show();
		} catch(Exception e){}
	}

	public void handleRetainedTask(Object instance) {
		if(instance instanceof SenderTask){
			stask=(SenderTask) instance;
			stask.LFL = (ILoadingFinishedListener) con;
			stask.setProgressTracker(this);
			onProgress(stask.progress);
			showPD();
		}
		if(instance instanceof DownloadTask){
			dtask=(DownloadTask) instance;
			dtask.LFL = (ILoadingFinishedListener) con;
			dtask.setProgressTracker(this);
			onProgress(dtask.progress);
			showPD();
		}
	}

	public void dismissPD() {
		try {
			pd.dismiss();
			pd = null;
		} catch (Exception e) {

		}
		// A fresh dialog is built after every dismiss, so the next showPD has one to show.
		initPD();

	}

	public void showError(String message) {
		AlertDialog.Builder ab = new AlertDialog.Builder(con);
		ab.setTitle(R.string.er_title);
		ab.setMessage(message);
		ab.setPositiveButton(R.string.er_ok, null);
		ab.create().show();
	}

	public void showMessage(String title,String message) {
		AlertDialog.Builder ab = new AlertDialog.Builder(con);
		ab.setTitle(title);
		ab.setMessage(message);
		ab.setPositiveButton(R.string.er_ok, null);
		ab.create().show();
	}

	public boolean isWorking() {
		return (stask != null || dtask != null);
	}

}
