package com.dralanor.gokillswitch.internal;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public final class IntentUtil {

	private static final String TAG = "Killswitch";
	private static final String MARKET_URL = "market://details?id=";
	private static final String PLAY_STORE_WEB_URL = "https://play.google.com/store/apps/details?id=";

	private IntentUtil() {
	}

	/**
	 * Opens the given url, or this app's store page when the url is null or empty. If no store app
	 * handles the market link, the store's web page is opened instead. When nothing can open the
	 * link, nothing happens.
	 *
	 * @param context The current context
	 * @param url     The url of the dialog button, may be null
	 */
	public static void openAppInPlaystore(Context context, String url) {
		if (url == null || url.isEmpty()) {
			String packageName = context.getPackageName();
			if (!startView(context, MARKET_URL + packageName)) {
				startView(context, PLAY_STORE_WEB_URL + packageName);
			}
		} else {
			startView(context, url);
		}
	}

	private static boolean startView(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// The context may not be an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "No activity to open " + url, e);
			return false;
		}
	}
}
