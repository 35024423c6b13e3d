/*
 * Downloads one photo's image bytes by id and hash in the background. It reports start, progress
 * and outcome to a TaskManager and, on success, passes the filled PhotoObject to the listener.
 * setProgressTracker must be called before execute, because onPreExecute and onPostExecute use the
 * tracker without a null check.
 */
package ru.garnotor.sharmix;

import android.app.Activity;
import android.os.AsyncTask;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadTask extends AsyncTask<Object, String, Object> {

	private Activity activity = null;
	private TaskManager tm = null;
	ILoadingFinishedListener LFL = null;

	public String progress = "";

	public DownloadTask(Activity activity, ILoadingFinishedListener lfl) {
		this.LFL = lfl;
		this.activity = activity;
		this.progress = activity.getString(R.string.st_loading);
	}

	@Override
	protected Object doInBackground(Object... params) {
		// The same PhotoObject is filled in place and returned as the result.
		PhotoObject po = (PhotoObject) params[0];
		publishProgress(progress);
		try {
			HttpResponse response = new DefaultHttpClient().execute(new HttpGet(Core.server
					+ "photo.php?id=" + po.id + "&hash=" + po.hash));
			// A non-200 status is returned, not thrown, as an HttpResponseException, so the
			// tracker receives it the same way as a caught exception.
			if (response.getStatusLine().getStatusCode() != 200)
				return new HttpResponseException(response.getStatusLine().getStatusCode(),
						response.getStatusLine().getReasonPhrase());
			po.image = IOUtils.toByteArray(response.getEntity().getContent());
		} catch (Exception e) {
			e.printStackTrace();
			return e;
		}
		return po;
	}

	public void setProgressTracker(TaskManager tm) {
		this.tm = tm;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		tm.showPD();
	}

	@Override
	protected void onProgressUpdate(String... progress) {
		super.onProgressUpdate(progress);
		if (tm != null)
			tm.onProgress(progress[0]);
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		tm.onComplete(result);
		tm = null;
		// Failures end at the tracker; only a PhotoObject reaches the listener.
		if (result instanceof PhotoObject)
			LFL.onLF(result, activity);
	}

	@Override
	protected void onCancelled() {
		this.tm = null;
	}
}
