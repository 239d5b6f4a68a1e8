/*
 * Builds and shows an AlertDialog from a KillswitchInfo: its message, a negative button for a
 * cancel entry and a positive button for a url entry. Each way out of the dialog ends in kill,
 * which reports onKill and then ends the process, or in dismiss, which closes the dialog and then
 * reports onDismiss. The callback is optional and is set through the chaining callback method
 * before show.
 */
package com.dralanor.gokillswitch.internal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class KillswitchDialog {

	private final Context context;
	private final KillswitchInfo info;
	private final int theme;

	/**
	 * Stays null unless callback is called; dismiss and kill then skip reporting.
	 */
	private KillswitchCallback callback;

	public KillswitchDialog(Context context, KillswitchInfo info, int theme) {
		super();
		this.context = context;
		this.info = info;
		this.theme = theme;
	}

	/**
	 * @param callback A callback to implement to track the dialog events
	 * @return The dialog
	 */
	public KillswitchDialog callback(KillswitchCallback callback) {
		this.callback = callback;
		return this;
	}

	public void show() {
		AlertDialog.Builder builder = ThemedAlertDialogBuilder.createBuilder(context, theme);
		// Used by the cancel button. The info's kill flag, not the button, decides whether a press
		// ends the process or only closes the dialog.
		DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) {
				if (info.isKill()) {
					kill();
				} else {
					dismiss(di);
				}
			}
		};

		builder.setMessage(info.getMessage());

		// The builder keeps one negative and one positive button, so a later cancel or url entry
		// overwrites an earlier one. Entries that are neither get no button.
		if (info.getButtons() != null) {
			for (final KillswitchInfo.Button button : info.getButtons()) {
				if (button.isCancel()) {
					builder.setNegativeButton(button.getLabel(), buttonListener);
				} else if (button.isUrl()) {
					builder.setPositiveButton(button.getLabel(), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface di, int which) {
							IntentUtil.openAppInPlaystore(context, button.getUrl());

							if (info.isKill()) {
								kill();
							} else {
								dismiss(di);
							}
						}
					});
				}
			}
		}

		AlertDialog alertDialog = builder.create();

		// Cancelling with back or an outside touch follows the same kill-or-dismiss rule as the
		// buttons. If the info is neither kill nor alert, cancelling reports nothing.
		if (info.isKill()) {
			alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					kill();
				}
			});
		} else if (info.isAlert()) {
			alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dismiss(dialog);
				}
			});
		}

		alertDialog.show();
	}

	private void dismiss(DialogInterface di) {
		di.dismiss();

		if (callback != null) {
			callback.onDismiss();
		}
	}

	/**
	 * The callback must run before killProcess, because nothing after that call executes.
	 */
	private void kill() {
		if (callback != null) {
			callback.onKill();
		}

		// Close application
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public interface KillswitchCallback {

		/**
		 * Called when the alert dialog is dismissed
		 */
		void onDismiss();

		/**
		 * Callback called when the application is killed
		 */
		void onKill();
	}

}
