/*
 * Stores each handshake string in the private handshakes preferences file with the time it was
 * added in milliseconds; adding the same string again overwrites that time.
 */
package ru.garnotor.sharmix;

import android.content.Context;
import android.content.SharedPreferences;

public class HandshakeManager {

	private SharedPreferences sp;

	public HandshakeManager(Context con) {
		sp = con.getSharedPreferences("handshakes", Context.MODE_PRIVATE);
	}

	public void addHandshake(String hand) {
		sp.edit().putLong(hand, System.currentTimeMillis()).commit();
	}
}
