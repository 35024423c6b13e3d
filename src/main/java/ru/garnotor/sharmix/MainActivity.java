/*
 * Screen that sends a camera photo, the typed text and the last network location through a
 * SenderTask run by a TaskManager. The running task is retained across configuration changes and
 * handed to the new instance's TaskManager. Results come back to onLF: a received photo opens
 * PhotoActivity, and an answer result shows a toast and closes the screen.
 */
package ru.garnotor.sharmix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import com.actionbarsherlock.app.SherlockActivity;

public class MainActivity extends SherlockActivity implements
		ILoadingFinishedListener {

	TaskManager tm;
	InputStream myphoto;
	PhotoAnswerObject pa = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		tm = new TaskManager(this);
		pa = (PhotoAnswerObject) getIntent().getSerializableExtra("ans");
		// Only a retained SenderTask is taken back; any other retained object is ignored.
		if (getLastNonConfigurationInstance() instanceof SenderTask)
			tm.handleRetainedTask(getLastNonConfigurationInstance());

		findViewById(R.id.ac1b1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 1);
			}
		});
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return tm.retainTask();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed capture starts no task.
		if (resultCode != RESULT_OK)
			return;
		// Without an output file, the camera returns a small bitmap in the data extra, which is
		// compressed here to JPEG at quality 90.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.JPEG, 90, bos);
		myphoto = new ByteArrayInputStream(bos.toByteArray());

		Location l = ((LocationManager) getSystemService(LOCATION_SERVICE))
				.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		// With no known network location, both coordinates are sent as "0".
		tm.setupTask(new SenderTask(this, this),
				l == null ? "0" : String.valueOf(l.getLatitude()),
				l == null ? "0" : String.valueOf(l.getLongitude()),
				((EditText) findViewById(R.id.ac1t1)).getText().toString());
	}

	@Override
	public void onLF(Object result, Activity ma) {
		if (result instanceof PhotoObject) {
			Intent in = new Intent(this, PhotoActivity.class);
			in.putExtra("rpo", (PhotoObject) result);
			startActivity(in);
		} else if (result instanceof PhotoAnswerObject) {
			Toast.makeText(this, ((PhotoAnswerObject) result).success ? R.string.ans_ok
					: R.string.ans_fail, Toast.LENGTH_LONG).show();
			finish();
		}
	}
}
