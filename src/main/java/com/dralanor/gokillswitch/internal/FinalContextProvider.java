/*
 * Wraps one Context fixed at construction and returns that same instance from every get call.
 */
package com.dralanor.gokillswitch.internal;

import android.content.Context;

public class FinalContextProvider implements Provider<Context> {
	private final Context context;

	public FinalContextProvider(Context context) {
		this.context = context;
	}

	@Override
	public Context get() {
		return context;
	}
}
