/*
 * Creates AlertDialog builders and passes the theme only on Honeycomb or later, because the
 * two-argument constructor does not exist on older API levels.
 */
package com.dralanor.gokillswitch.internal;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;

public class ThemedAlertDialogBuilder {
	public static AlertDialog.Builder createBuilder(Context context) {
		return new AlertDialog.Builder(context);
	}

	public static AlertDialog.Builder createBuilder(Context context, int theme) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			return new AlertDialog.Builder(context);
		} else {
			return new AlertDialog.Builder(context, theme);
		}
	}
}
