/*
 * Robolectric tests that drive the activities against an UploadServer on a free local port, whose
 * URL replaces Core.server before each test. Helpers fake a camera shot, open PhotoActivity for a
 * photo already on the server, and poll the main looper until a condition holds, since network
 * work runs off the main thread.
 */
package ru.garnotor.sharmix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import com.google.analytics.tracking.android.EasyTracker;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	UploadServer server;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port.
		server = new UploadServer(0);
		Core.server = server.url();
	}

	@Test
	public void sendsPhotoAndOpensTheOneReceived() throws Exception {
		MainActivity ma = Robolectric.setupActivity(MainActivity.class);
		((EditText) ma.findViewById(R.id.ac1t1)).setText("first");
		// The first upload has no photo to be exchanged for, so the server's no-photos error must
		// appear in a dialog.
		shoot(ma);
		waitFor(() -> !ma.tm.isWorking());
		assertEquals("No photos yet", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals("Nobody else has sent a photo yet.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		// The second upload is swapped for photo 1. The asserts expect photo 1 to be trusted and
		// photo 2 not, firstrun to be cleared, and the exchange to be stored as a handshake.
		shoot(ma);
		waitFor(() -> shadowOf(ma).peekNextStartedActivity() != null);
		PhotoObject po = (PhotoObject) shadowOf(ma).getNextStartedActivity().getSerializableExtra("rpo");
		assertEquals("first", po.text);
		assertEquals(1, po.id);
		assertTrue(po.trusted);
		assertFalse(server.photos.get(1).trusted);
		assertFalse(Core.getSReader().getBoolean("firstrun", true));
		assertTrue(ma.getSharedPreferences("handshakes", 0).contains("exchange 2 for 1"));
	}

	@Test
	public void cancelledCameraSendsNothingAndUnknownHostSaysNoInternet() throws Exception {
		MainActivity ma = Robolectric.setupActivity(MainActivity.class);
		ma.findViewById(R.id.ac1b1).performClick();
		shadowOf(ma).receiveResult(shadowOf(ma).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertFalse(ma.tm.isWorking());

		// The reserved .invalid domain never resolves, so the upload fails with an unknown host
		// and the no-internet message shows.
		Core.server = "http://upload-host.invalid/";
		shoot(ma);
		waitFor(() -> !ma.tm.isWorking());
		assertEquals(ma.getString(R.string.er_nointernet), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void showsReceivedPhotoAndGoesBack() throws Exception {
		PhotoActivity pa = photo(55.7f, true);
		// Only one download is expected, even when the activity was recreated.
		assertEquals(1, server.downloads);
		assertEquals("hello", ((TextView) pa.findViewById(R.id.ac2t1)).getText().toString());
		// Width 4 matches the 4x4 bitmap the helper stored.
		assertEquals(4, ((BitmapDrawable) ((ImageView) pa.findViewById(R.id.ac2image)).getDrawable()).getBitmap().getWidth());

		shadowOf(pa).clickMenuItem(R.id.action_back);
		assertEquals("back_add_showed", EasyTracker.getInstance(pa).sent.get(0).get("action"));
		assertTrue(pa.isFinishing());
	}

	@Test
	public void mapItemOpensMapOfThePhotosPlace() throws Exception {
		PhotoActivity pa = photo(55.7f, false);
		shadowOf(pa).clickMenuItem(R.id.action_map);
		MapActivity m = Robolectric.buildActivity(MapActivity.class, shadowOf(pa).getNextStartedActivity()).setup().get();
		assertEquals("https://maps.google.com/maps?q=55.7,37.6", shadowOf((WebView) m.findViewById(R.id.mapview)).getLastLoadedUrl());
		// A latitude of 0 leaves the location button disabled.
		assertFalse(photo(0, false).locationbutton.isEnabled());
	}

	@Test
	public void answerIsKeptWhenItsHashMatches() throws Exception {
		PhotoActivity pa = photo(55.7f, false);
		shadowOf(pa).clickMenuItem(R.id.action_answer);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, shadowOf(pa).getNextStartedActivity()).setup();
		// Recreating during the upload checks that the answer survives the configuration change
		// and still finishes the new instance.
		shoot(c.get());
		MainActivity ma = c.recreate().get();
		waitFor(ma::isFinishing);
		assertEquals(1, server.photos.get(0).answers.size());
		assertEquals(ma.getString(R.string.ans_ok), ShadowToast.getTextOfLatestToast());

		// With a wrong hash, the server finds no photo, stores nothing and answers with failure.
		ma.pa.hash = "wrong";
		ma = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("ans", ma.pa)).setup().get();
		shoot(ma);
		waitFor(ma::isFinishing);
		assertEquals(1, server.photos.get(0).answers.size());
		assertEquals(ma.getString(R.string.ans_fail), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Puts photo 1, with hash h1 and a 4x4 JPEG, on the server, then opens PhotoActivity for a
	 * matching PhotoObject and waits for its download to end.
	 */
	private PhotoActivity photo(float lat, boolean rotate) throws Exception {
		UploadServer.Photo p = new UploadServer.Photo();
		p.id = 1;
		p.hash = "h1";
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, bos);
		p.img = bos.toByteArray();
		server.photos.add(p);
		PhotoObject po = new PhotoObject();
		po.id = 1;
		po.hash = "h1";
		po.text = "hello";
		po.lat = lat;
		po.lng = 37.6f;
		ActivityController<PhotoActivity> c;
		// The server's photo handler locks the server, so holding that lock delays the download
		// until setup and any recreation are done.
		synchronized (server) {
			c = Robolectric.buildActivity(PhotoActivity.class, new Intent().putExtra("rpo", po)).setup();
			if (rotate)
				c.recreate();
		}
		PhotoActivity pa = c.get();
		waitFor(() -> !pa.tm.isWorking());
		return pa;
	}

	private void shoot(MainActivity ma) {
		ma.findViewById(R.id.ac1b1).performClick();
		Intent data = new Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		shadowOf(ma).receiveResult(shadowOf(ma).getNextStartedActivity(), Activity.RESULT_OK, data);
	}

	/**
	 * Polls up to 500 times, 20 ms apart (about 10 s), running queued main-looper tasks each round
	 * so AsyncTask callbacks arrive, then asserts the condition.
	 */
	private void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}
}
