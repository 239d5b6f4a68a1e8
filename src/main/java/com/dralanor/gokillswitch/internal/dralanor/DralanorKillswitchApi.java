package com.dralanor.gokillswitch.internal.dralanor;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.dralanor.gohttp.GoRequest;
import com.dralanor.gohttp.GoResponse;
import com.dralanor.gohttp.transformer.GsonTransformer;
import com.dralanor.gokillswitch.KillswitchApi;
import com.dralanor.gokillswitch.internal.KillswitchInfo;

/**
 * Asks the Dralanor server, GET {baseUrl}/api/killswitch, what this app version should do.
 */
public class DralanorKillswitchApi implements KillswitchApi {

	private static final String TAG = "Killswitch";
	private static final String PATH = "api/killswitch";
	private static final String PLATFORM = "android";
	private static final long TIMEOUT_MILLIS = 10000;

	private final Context context;
	private final String baseUrl;

	public DralanorKillswitchApi(Context context, String baseUrl) {
		super();
		// The request outlives the call, so an activity is not kept alive by it when the
		// application context can be had.
		Context applicationContext = context.getApplicationContext();
		this.context = applicationContext != null ? applicationContext : context;
		this.baseUrl = baseUrl;
	}

	/**
	 * Runs the request on a new thread and calls back on that thread.
	 */
	@Override
	public void startKillSwitchRequest(final KillSwitchCallback callback) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				KillswitchInfo killswitchInfo = fetchKillswitchInfo();

				// Called outside the request's error handling, so that an exception thrown by
				// the callback is not taken for a failed request.
				if (killswitchInfo != null) {
					callback.onKillSwitchInfoReceived(killswitchInfo);
				} else {
					callback.onKillSwitchInfoFailed();
				}
			}
		}, "Killswitch request");
		thread.start();
	}

	/**
	 * @return the parsed info, or null when the request failed in any way or gave no body
	 */
	private KillswitchInfo fetchKillswitchInfo() {
		try {
			String packageName = context.getPackageName();
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);

			GoRequest request = new GoRequest.Builder()
					.setUrl(buildUrl(baseUrl))
					.setMethod(GoRequest.Method.GET)
					.addQueryParam("package", packageName)
					.addQueryParam("versionCode", String.valueOf(versionCode(packageInfo)))
					.addQueryParam("versionName", packageInfo.versionName == null ? "" : packageInfo.versionName)
					.addQueryParam("platform", PLATFORM)
					.setClass(KillswitchInfo.class)
					.setTransformer(new GsonTransformer())
					.setTimeout(TIMEOUT_MILLIS)
					.create();

			GoResponse<KillswitchInfo> response = request.execute();
			if (response != null && response.getBody() != null) {
				return response.getBody();
			}
			Log.w(TAG, "Kill switch request gave no info");
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			Log.w(TAG, "Kill switch request interrupted", e);
		} catch (Exception e) {
			Log.w(TAG, "Kill switch request failed", e);
		}
		return null;
	}

	/**
	 * Joins the base url and the path with exactly one '/'. A null base url stays null, which the
	 * request refuses.
	 */
	private static String buildUrl(String baseUrl) {
		if (baseUrl == null) {
			return null;
		}

		int end = baseUrl.length();
		while (end > 0 && baseUrl.charAt(end - 1) == '/') {
			end--;
		}
		return baseUrl.substring(0, end) + "/" + PATH;
	}

	@SuppressWarnings("deprecation")
	private static long versionCode(PackageInfo packageInfo) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			return packageInfo.getLongVersionCode();
		}
		return packageInfo.versionCode;
	}
}
