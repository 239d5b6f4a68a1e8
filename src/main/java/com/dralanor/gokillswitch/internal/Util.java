package com.dralanor.gokillswitch.internal;

import android.os.Handler;
import android.os.Looper;

public final class Util {

	private Util() {
	}

	/**
	 * Runs the runnable at once when called on the main thread, otherwise posts it to the main
	 * looper.
	 *
	 * @param runnable The code to run on the UI thread
	 */
	public static void runOnUiThread(Runnable runnable) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			new Handler(Looper.getMainLooper()).post(runnable);
		}
	}
}
