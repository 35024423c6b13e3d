// Stand-in for Google Analytics v3's EasyTracker (no registry serves that SDK): sends nothing, keeps what it is sent.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EasyTracker {

	private static EasyTracker instance;
	public final List<Map<String, String>> sent = new ArrayList<Map<String, String>>();

	public static EasyTracker getInstance(Context context) {
		if (instance == null)
			instance = new EasyTracker();
		return instance;
	}

	/**
	 * Stores the hit; EasyTracker dispatches it.
	 */
	public void send(Map<String, String> params) {
		sent.add(params);
	}

	public void activityStart(Activity activity) {
	}

	public void activityStop(Activity activity) {
	}
}
