package com.dralanor.gokillswitch.internal;

/**
 * Supplies a value each time it is asked, so that callers can fetch it late.
 */
public interface Provider<T> {
	T get();
}
