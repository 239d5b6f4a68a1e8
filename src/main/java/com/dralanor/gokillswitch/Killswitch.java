package com.dralanor.gokillswitch;

import android.content.Context;

import com.dralanor.gokillswitch.internal.FinalContextProvider;
import com.dralanor.gokillswitch.internal.KillswitchDialog;
import com.dralanor.gokillswitch.internal.KillswitchInfo;
import com.dralanor.gokillswitch.internal.Provider;
import com.dralanor.gokillswitch.internal.Util;
import com.dralanor.gokillswitch.internal.dralanor.DralanorKillswitchApi;

import java.util.ArrayList;
import java.util.List;

/**
 * Single process-wide instance. Callbacks registered here persist across engage calls and receive
 * the events of every request, not just the one that added them.
 */
public class Killswitch {

	private static final Killswitch INSTANCE = new Killswitch();

	/**
	 * Every read and write synchronizes on this list itself.
	 */
	private final List<KillswitchCallback> callbacks = new ArrayList<>();

	private Killswitch() {
		super();
	}

	/**
	 * Returns the one and only killswitch instance.
	 *
	 * @return the killswitch instance
	 */
	public static Killswitch getInstance() {
		return INSTANCE;
	}

	/**
	 * Engages the emergency kill switch
	 *
	 * @param context The current context
	 * @param baseUrl The remote server base url
	 * @param theme   Dialog theme
	 */
	public void engage(final Context context, String baseUrl, int theme) {
		engage(new FinalContextProvider(context), baseUrl, theme, null);
	}

	/**
	 * Engages the emergency kill switch
	 *
	 * @param context  The current context
	 * @param baseUrl  The remote server base url
	 * @param theme    Dialog theme
	 * @param callback A callback called to track the dialog events
	 */
	public void engage(final Context context, String baseUrl, int theme, KillswitchCallback callback) {
		engage(new FinalContextProvider(context), baseUrl, theme, callback);
	}

	/**
	 * Engages the emergency kill switch
	 *
	 * @param context     The current context
	 * @param killswitchApi The killswitch api you want to use
	 * @param theme   Dialog theme
	 * @param callback A callback called to track the dialog events
	 */
	public void engage(final Context context, KillswitchApi killswitchApi, int theme, KillswitchCallback callback) {
		engage(new FinalContextProvider(context), killswitchApi, theme, callback);
	}

	/**
	 * Engages the emergency kill switch
	 *
	 * @param contextProvider The current context
	 * @param baseUrl         The remote server base url
	 * @param theme           Dialog theme
	 * @param callback        A callback called to track the dialog events
	 */
	public void engage(final Provider<Context> contextProvider, String baseUrl, final int theme, KillswitchCallback callback) {
		// If the provider yields null, no request is made and no callback is added or notified.
		final Context context = contextProvider.get();
		if (context != null) {
			KillswitchApi killswitchApi = new DralanorKillswitchApi(context, baseUrl);
			engage(contextProvider, killswitchApi, theme, callback);
		}
	}

	/**
	 * Engages the emergency kill switch
	 *
	 * @param contextProvider The current context
	 * @param killswitchApi     The killswitch api you want to use
	 * @param theme           Dialog theme
	 * @param callback        A callback called to track the dialog events
	 */
	public void engage(final Provider<Context> contextProvider, KillswitchApi killswitchApi, final int theme, KillswitchCallback callback) {
		// Registered before the request starts, so the result cannot be missed. It stays
		// registered until removeCallback, and re-adding an equal callback is ignored.
		if (callback != null) {
			addCallback(callback);
		}

		killswitchApi.startKillSwitchRequest(new KillswitchApi.KillSwitchCallback() {

			@Override
			public void onKillSwitchInfoReceived(final KillswitchInfo killswitchInfo) {
				// A dialog must be shown on the UI thread, so result handling is posted through
				// Util.runOnUiThread.
				Util.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (killswitchInfo.isOk()) {
							notifyOk();
						} else {
							// The context is fetched again when the answer arrives. If it is now
							// null, no dialog is shown and no listener hears of this non-ok
							// result.
							Context context = contextProvider.get();
							if (context != null) {
								// Dialog dismissal is reported as onAlert and a kill as onKill.
								new KillswitchDialog(context, killswitchInfo, theme).callback(new KillswitchDialog.KillswitchCallback() {
									@Override
									public void onDismiss() {
										notifyAlert();
									}

									@Override
									public void onKill() {
										notifyKill();
									}
								}).show();
							}
						}
					}
				});
			}

			@Override
			public void onKillSwitchInfoFailed() {
				Util.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						notifyError();
					}
				});
			}
		});
	}

	private void notifyKill() {
		// Listeners run while the lock is held. A listener must not call addCallback or
		// removeCallback from inside an event, or the list changes during iteration.
		synchronized (callbacks) {
			for (KillswitchCallback callback : callbacks) {
				callback.onKill();
			}
		}
	}

	private void notifyAlert() {
		synchronized (callbacks) {
			for (KillswitchCallback callback : callbacks) {
				callback.onAlert();
			}
		}
	}

	private void notifyOk() {
		synchronized (callbacks) {
			for (KillswitchCallback callback : callbacks) {
				callback.onOk();
			}
		}
	}

	private void notifyError() {
		synchronized (callbacks) {
			for (KillswitchCallback callback : callbacks) {
				callback.onError();
			}
		}
	}


	/**
	 * Add a new callback
	 *
	 * @param callback the callback to add
	 */
	public void addCallback(KillswitchCallback callback) {
		synchronized (callbacks) {
			if (!callbacks.contains(callback)) {
				callbacks.add(callback);
			}
		}
	}

	/**
	 * Remove a callback
	 *
	 * @param callback The callback to remove
	 */
	public void removeCallback(KillswitchCallback callback) {
		synchronized (callbacks) {
			callbacks.remove(callback);
		}
	}

	public interface KillswitchCallback {
		/**
		 * Callback called when the alert dialog is dismissed
		 */
		void onAlert();

		/**
		 * Callback called when the application is killed
		 */
		void onKill();

		/**
		 * Callback called when the application is good
		 */
		void onOk();

		/**
		 * Callback called when an error occured
		 */
		void onError();
	}

	/**
	 * Empty bodies, so callers override only the events they need.
	 */
	public static abstract class KillswitchCallbackAdapter implements KillswitchCallback {
		@Override
		public void onAlert() {
		}

		@Override
		public void onKill() {
		}

		@Override
		public void onOk() {
		}

		@Override
		public void onError() {
		}
	}
}
