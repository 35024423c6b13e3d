/*
 * Shows one received photo with its caption, a highlight background and an optional map link,
 * filling the text from the "rpo" intent extra and getting the image bytes separately. The bytes
 * come either from a PhotoObject kept across a configuration change or from a DownloadTask that
 * TaskManager runs with this activity as listener, whose result lands in onLF.
 * onRetainNonConfigurationInstance hands over the loaded photo, or else the running task, so the
 * next onCreate can show it at once or reattach the task instead of downloading again. Menu items
 * open the map, start an answer in MainActivity, or log an analytics event, run the ad hook and
 * close.
 */
package ru.garnotor.sharmix;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.startapp.android.publish.StartAppAd;

public class PhotoActivity extends SherlockActivity implements
		ILoadingFinishedListener {

	TaskManager tm;
	MenuItem locationbutton;
	MenuItem answerbutton;
	/**
	 * Set in onCreate when the photo has a nonzero latitude, and copied onto the map item each
	 * time the menu is prepared.
	 */
	boolean locationenabled=false;
	boolean answered=true;
	 /**
	  * Starts as the intent's copy without image bytes; replaced by the retained or downloaded
	  * object once bytes exist.
	  */
	 PhotoObject po;
	 
	 
	 /**
	  * Ad object bound to this activity; its onResume and onBackPressed hooks are driven from the
	  * lifecycle and back handling below.
	  */
	 private StartAppAd startAppAd = new StartAppAd(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo);
		// In landscape the action bar's home button is shown; selecting it takes the same path as
		// the back menu item.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		tm = new TaskManager(this);

		if (getIntent() != null) {
			// All setup needs the "rpo" extra; without it nothing is shown and po stays null.
			if (getIntent().hasExtra("rpo")) {
				// Retaining
				if (getLastNonConfigurationInstance() instanceof DownloadTask) {
					tm.handleRetainedTask(getLastNonConfigurationInstance());
				}

				po = (PhotoObject) getIntent().getExtras().getSerializable(
						"rpo");
				// A latitude of exactly zero counts as no location, so the map item stays
				// disabled.
				if(po.lat!=0)
					locationenabled=true;
				((TextView) findViewById(R.id.ac2t1)).setText(po.text);
				if(po.text==null || po.text.equals(""))
						findViewById(R.id.ac2t1).setVisibility(View.GONE);
				
				
				if(po.trusted)
					findViewById(R.id.photolayout).setBackgroundResource(R.drawable.trusted);

				// Checked after trusted, so a photo with both flags gets the motd background.
				if(po.motd)
					findViewById(R.id.photolayout).setBackgroundResource(R.drawable.motd);
				
				

				// A retained PhotoObject always has image bytes, so it is shown directly and
				// replaces the intent copy.
				if (getLastNonConfigurationInstance() instanceof PhotoObject) {
					po = (PhotoObject) getLastNonConfigurationInstance();
					((ImageView) findViewById(R.id.ac2image))
							.setImageBitmap(BitmapFactory.decodeByteArray(po.image,
									0, po.image.length));
				} else if (!tm.isWorking()) {
					tm.setupTask(new DownloadTask(this, this), po);
				}
			}

		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Prefer keeping the finished photo; otherwise hand over the running task, detached from
		// this manager, or null when none runs.
		if (po != null && po.image != null)
			return po;
		else
			return tm.retainTask();
	}
	
	
	@Override
	public void onBackPressed() {
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.send(MapBuilder
		    .createEvent("startappadd",     // Event category (required)
		                "back_add_showed",  // Event action (required)
		                null,   // Event label
		                null)            // Event value
		    .build());
		startAppAd.onBackPressed();
		super.onBackPressed();
	}
	

	@Override
	public void onResume() {
		super.onResume();
		startAppAd.onResume();
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu layout depends on orientation; both layouts need action_map and action_answer,
		// because the found items are used unchecked in onPrepareOptionsMenu and on answer.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			getSupportMenuInflater().inflate(R.menu.photo, menu);
		else
			getSupportMenuInflater().inflate(R.menu.photo_land, menu);

		locationbutton = menu.findItem(R.id.action_map);
		answerbutton=menu.findItem(R.id.action_answer);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		locationbutton.setEnabled(locationenabled);

		super.onPrepareOptionsMenu(menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_map:
			Intent in = new Intent(this, MapActivity.class);
			in.putExtra("lat", po.lat);
			in.putExtra("lng", po.lng);
			startActivity(in);
			return true;
		case R.id.action_answer:
			Intent inc = new Intent(this, MainActivity.class);
			// The answer carries only this photo's id and hash; MainActivity gets it as the "ans"
			// extra, and the answer item is disabled while this screen stays open.
			PhotoAnswerObject pa=new PhotoAnswerObject();
			pa.id=po.id;
			pa.hash=po.hash;
			inc.putExtra("ans", pa);
			answered=true;
			answerbutton.setEnabled(false);
			startActivity(inc);
			return true;
		// Home and the back item share one path; it calls finish() directly, so it logs its own
		// analytics event and ad hook instead of going through onBackPressed.
		case android.R.id.home:
		case R.id.action_back:
			EasyTracker easyTracker = EasyTracker.getInstance(this);
			easyTracker.send(MapBuilder
			    .createEvent("startappadd",     // Event category (required)
			                "back_add_showed",  // Event action (required)
			                null,   // Event label
			                null)            // Event value
			    .build());
			startAppAd.onBackPressed();
			finish();
			return true;
		default:
			return false;
		}
	}

	/**
	 * Decodes twice: a bounds-only pass reads the size, then a real decode uses the sample size
	 * computed from it.
	 */
	public static Bitmap decodeSampledBitmapFromBA(byte[] ba, int reqWidth,
			int reqHeight) {

		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(ba, 0, ba.length, options);

		options.inSampleSize = calculateInSampleSize(options, reqWidth,
				reqHeight);

		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(ba, 0, ba.length, options);
	}

	public static Bitmap decodeSampledBitmapFromResource(Resources res,
			int resId, int reqWidth, int reqHeight) {

		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);

		options.inSampleSize = calculateInSampleSize(options, reqWidth,
				reqHeight);

		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	/**
	 * Returns the largest power of two that still leaves both halved sides above the request; for
	 * 4000x3000 and 500x500, halves 2000x1500 give 2, then 4, and 375 > 500 fails, so 4 (decoded
	 * 1000x750). Images no larger than the request get 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			while ((halfHeight / inSampleSize) > reqHeight
					&& (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Get an Analytics tracker to report app starts & uncaught
		// exceptions etc.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();

		// Stop the analytics tracking
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public void onLF(Object result, Activity ma) {
		
		// The delivered object replaces po, so a later configuration change retains it with its
		// bytes; the image is decoded at full resolution.
		po = ((PhotoObject) result);
		
		((ImageView) findViewById(R.id.ac2image))
				.setImageBitmap(BitmapFactory.decodeByteArray(
						po.image, 0,
						po.image.length));
		
	}

	@Override
	public void onDestroy() {
		tm = null;
		super.onDestroy();
	}
}
