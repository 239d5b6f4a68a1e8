package com.dralanor.gokillswitch;

import com.dralanor.gokillswitch.internal.KillswitchInfo;

/**
 * Source of the kill switch decision. Implementations may call back on any thread; Killswitch
 * moves to the UI thread itself.
 */
public interface KillswitchApi {

	/**
	 * Starts fetching the kill switch info without blocking the caller. Exactly one of the
	 * callback's methods is called once the request ends.
	 *
	 * @param callback Receives the info or the failure
	 */
	void startKillSwitchRequest(KillSwitchCallback callback);

	public interface KillSwitchCallback {
		/**
		 * Called with the info the server sent
		 */
		void onKillSwitchInfoReceived(KillswitchInfo killswitchInfo);

		/**
		 * Called when no info could be had
		 */
		void onKillSwitchInfoFailed();
	}
}
