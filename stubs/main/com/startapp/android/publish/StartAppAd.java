// Stand-in for the StartApp ad SDK's StartAppAd (no registry serves it): shows no ad.
package com.startapp.android.publish;

import android.content.Context;

/**
 * Empty bodies; StartAppAd shows ads.
 */
public class StartAppAd {

	public StartAppAd(Context context) {
	}

	public void onBackPressed() {
	}

	public void onResume() {
	}
}
