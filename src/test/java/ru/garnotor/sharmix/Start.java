package ru.garnotor.sharmix;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The start of the app, not a test: Robolectric runs the app as the device would, against the upload server
// replacement on 127.0.0.1, launches the launcher's activity and prints the words its screen shows.
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		// Port 0 takes any free port.
		Core.server = new UploadServer(0).url();
		Intent in = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("ru.garnotor.sharmix");
		// The activity class comes from the launcher intent, so it follows the manifest.
		Class<? extends Activity> c = Class.forName(in.getComponent().getClassName()).asSubclass(Activity.class);
		print(Robolectric.buildActivity(c, in).setup().get().getWindow().getDecorView());
	}

	private void print(View v) {
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			// Text is printed before hint; views with neither are skipped.
			if (t.getText().length() > 0 || t.getHint() != null)
				System.out.println(t.getText().length() > 0 ? t.getText() : t.getHint());
		}
		// Depth-first, so lines follow the view tree's order.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
