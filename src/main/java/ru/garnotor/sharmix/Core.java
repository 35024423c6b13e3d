/*
 * Application subclass that, at process start, loads the default shared preferences into a static
 * field and reads the installed version code, so other classes reach both statically.
 */
package ru.garnotor.sharmix;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.preference.PreferenceManager;

public class Core extends Application {

	public static int versionCode = 0;
	public static String server = "http://upload-host.example/";
	private static SharedPreferences sp;

	@Override
	public void onCreate() {
		super.onCreate();
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		try {
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set only in onCreate; before it runs, getSReader returns null and getSEditor throws.
	 */
	public static SharedPreferences getSReader() {
		return sp;
	}

	public static SharedPreferences.Editor getSEditor() {
		return sp.edit();
	}
}
