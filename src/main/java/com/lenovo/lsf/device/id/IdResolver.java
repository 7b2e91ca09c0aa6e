/*
 * Entry point of the id chain: resolve goes through FallbackIdSource, then CachedIdSource, then
 * ContextIdSource, each wrapping the next.
 */
package com.lenovo.lsf.device.id;

import android.content.Context;

/** Resolves the device id of a SIM slot through its sources; null when none has one. */
public class IdResolver {
	private final FallbackIdSource source;

	public IdResolver(Context context, FallbackIdSource source) {
		this.source = source;
	}

	public String resolve(int slot) {
		return source.get(slot);
	}
}
