package com.dralanor.gokillswitch.internal;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public final class IntentUtil {

	private static final String TAG = "Killswitch";
	private static final String MARKET_URL = "market://details?id=";

	private IntentUtil() {
	}

	/**
	 * Opens the given url, or this app's store page when the url is null or empty. When nothing can
	 * open the link, nothing happens.
	 *
	 * @param context The current context
	 * @param url     The url of the dialog button, may be null
	 */
	public static void openAppInPlaystore(Context context, String url) {
		if (url == null || url.isEmpty()) {
			url = MARKET_URL + context.getPackageName();
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// The context may not be an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "No activity to open " + url, e);
		}
	}
}
