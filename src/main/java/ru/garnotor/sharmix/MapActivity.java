/*
 * Shows a Google Maps page in a WebView for the lat and lng float extras, each 0 when missing,
 * giving for example q=55.7,37.6.
 */
package ru.garnotor.sharmix;

import android.os.Bundle;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockActivity;

public class MapActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		((WebView) findViewById(R.id.mapview)).loadUrl("https://maps.google.com/maps?q="
				+ getIntent().getFloatExtra("lat", 0) + "," + getIntent().getFloatExtra("lng", 0));
	}
}
