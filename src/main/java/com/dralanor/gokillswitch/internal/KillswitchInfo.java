package com.dralanor.gokillswitch.internal;

import java.util.List;

/**
 * The server's answer, parsed by Gson from
 * {"action": "ok"|"alert"|"kill", "message": "...", "buttons": [{"type": "cancel"|"url", "label": "...", "url": "..."}]}.
 */
public class KillswitchInfo {

	private static final String ACTION_OK = "ok";
	private static final String ACTION_ALERT = "alert";
	private static final String ACTION_KILL = "kill";

	private String action;
	private String message;
	private List<Button> buttons;

	/**
	 * @return true for the "ok" action, and when the server sent no action
	 */
	public boolean isOk() {
		return action == null || ACTION_OK.equals(action);
	}

	public boolean isAlert() {
		return ACTION_ALERT.equals(action);
	}

	public boolean isKill() {
		return ACTION_KILL.equals(action);
	}

	public String getMessage() {
		return message;
	}

	/**
	 * @return the buttons, or null when the server sent none
	 */
	public List<Button> getButtons() {
		return buttons;
	}

	public static class Button {

		private static final String TYPE_CANCEL = "cancel";
		private static final String TYPE_URL = "url";

		private String type;
		private String label;
		private String url;

		public boolean isCancel() {
			return TYPE_CANCEL.equals(type);
		}

		public boolean isUrl() {
			return TYPE_URL.equals(type);
		}

		public String getLabel() {
			return label;
		}

		/**
		 * @return the url to open, may be null: the app's store page is opened then
		 */
		public String getUrl() {
			return url;
		}
	}
}
