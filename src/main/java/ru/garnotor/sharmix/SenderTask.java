/*
 * Uploads MainActivity's photo as a multipart POST to the server's upload endpoint on a background
 * thread, holding a partial wake lock. The string parameters are latitude, longitude and caption,
 * in that order. Status strings go to a TaskManager, which shows and updates the dialog; on
 * completion the manager handles the result first, then the listener gets it. The result is an
 * ErrorMessageObject, the caught exception, a new PhotoObject for a plain upload, or
 * MainActivity's PhotoAnswerObject when answering.
 */
package ru.garnotor.sharmix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;

import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

@SuppressLint("Wakelock")
public class SenderTask extends AsyncTask<String, String, Object> {

	private MainActivity ma = null;
	private TaskManager tm = null;
	ILoadingFinishedListener LFL = null;

	/**
	 * Latest status text, kept so TaskManager can replay it on a new dialog after reattaching this
	 * task.
	 */
	public String progress = "";

	public SenderTask(MainActivity ma, ILoadingFinishedListener lfl) {
		this.LFL = lfl;
		this.ma = ma;
		this.progress = ma.getString(R.string.st_camera);
	}

	@Override
	protected Object doInBackground(String... params) {

		PhotoObject rpo = null;
		progress = ma.getString(R.string.st_camera);

		publishProgress(progress);

		PowerManager pm = (PowerManager) ma
				.getSystemService(Context.POWER_SERVICE);
		// Keeps the CPU running during the upload; each of the three return paths releases it.
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
		
		wl.acquire();
		 
		HttpPost request = new HttpPost(Core.server + "upload.php?v="+String.valueOf(Core.versionCode));
		try {
			MultipartEntity multipart = new MultipartEntity();
			ByteArrayBody photoobj = new ByteArrayBody(
					IOUtils.toByteArray(ma.myphoto), "photo.jpg");
			// Only the caption is sent as UTF-8; lat and lng use the default StringBody charset.
			multipart.addPart("text", new StringBody(params[2], Charset.forName("utf8")));

			
			
			
			multipart.addPart("lat", new StringBody(params[0]));
			multipart.addPart("lng", new StringBody(params[1]));
			
			// The preference defaults to true, so the first upload sends trusted=1; the flag is
			// cleared before the request is sent.
			if (Core.getSReader().getBoolean("firstrun", true)) {
				multipart.addPart("trusted", new StringBody("1"));
				Core.getSEditor().putBoolean("firstrun", false).commit();
			}
			multipart.addPart("img", photoobj);
			// When MainActivity holds an answer target, the answered photo's id and hash go along.
			if (ma.pa != null) {
				multipart.addPart("ans", new StringBody(String.valueOf(ma.pa.id)));
				multipart.addPart("hash", new StringBody(ma.pa.hash));
			}
			request.setEntity(multipart);
			HttpClient httpclient = new DefaultHttpClient();

			progress = ma.getString(R.string.st_sending);
			publishProgress(progress);
			HttpResponse response = httpclient.execute(request);

			String body = IOUtils.toString(response.getEntity().getContent());
			Log.d("", body);

			JSONParser parser = new JSONParser();
			// A parse failure or a non-object reply is caught below and returned as the exception.
			JSONObject j = (JSONObject) parser.parse(body);

			if (j.containsKey("error")) {
				ErrorMessageObject eo = new ErrorMessageObject();
				JSONObject jo = (JSONObject) j.get("error");
				eo.title = (String) jo.get("title");
				eo.descr = (String) jo.get("message");
				wl.release();
				return eo;
			}

			// For a plain upload the reply describes a photo, with numbers sent as strings; motd
			// counts by presence alone, while trusted must parse to 1.
			if (ma.pa == null) {
				rpo = new PhotoObject();
				rpo.lat = Float.valueOf((String) j.get("lat"));
				rpo.lng = Float.valueOf((String) j.get("lng"));
				rpo.text = (String) j.get("text");
				rpo.id = Integer.valueOf((String) j.get("id"));
				rpo.hash = (String) j.get("hash");

				if (j.containsKey("motd")) {
					rpo.motd = true;
				}

				if (j.containsKey("trusted")) {
					if (Integer.valueOf((String) j.get("trusted")) == 1)
						rpo.trusted = true;
				}

				HandshakeManager hs = new HandshakeManager(ma);
				hs.addHandshake((String) j.get("hand"));
			} else {
				// The answer branch writes the success flag into MainActivity's own pa object.
				ma.pa.success = (Boolean) j.get("success");
				HandshakeManager hs = new HandshakeManager(ma);
				hs.addHandshake((String) j.get("hand"));
			}

		} catch (Exception e) {
			e.printStackTrace();
			wl.release();
			// The exception itself is returned so TaskManager can tell an unknown host from other
			// failures.
			return e;
		}
		wl.release();
		// rpo is null only after the answer branch, which returns the updated pa.
		return rpo == null ? ma.pa : rpo;
	}

	public void setProgressTracker(TaskManager tm) {
		this.tm = tm;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Needs a tracker set before execute, as TaskManager.setupTask does.
		tm.showPD();
	}

	@Override
	protected void onProgressUpdate(String... progress) {
		super.onProgressUpdate(progress);
		// tm is null while the task is detached during a configuration change; the update is
		// dropped, but progress still holds it.
		if (tm != null)
			tm.onProgress(progress[0]);
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		// TaskManager closes the dialog and shows any error before the listener sees the result.
		tm.onComplete(result);
		tm = null;
		LFL.onLF(result, ma);
	}

	@Override
	protected void onCancelled() {
		this.tm = null;
	}

}
