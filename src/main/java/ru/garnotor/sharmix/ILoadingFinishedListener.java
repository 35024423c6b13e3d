/*
 * Callback receiving a finished task's result and the activity it ran for.
 */
package ru.garnotor.sharmix;

import android.app.Activity;

public interface ILoadingFinishedListener {
	void onLF(Object result, Activity ma);
}
