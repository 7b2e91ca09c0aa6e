/*
 * Sits between FallbackIdSource and ContextIdSource in the id chain and asks the wrapped source
 * only on a miss.
 */
package com.lenovo.lsf.device.id;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/** Keeps each slot's id once found, for the life of the process. */
public class CachedIdSource {
	/**
	 * Static and keyed by slot alone, so all instances share it: once any source fills slot 0,
	 * every instance returns that id.
	 */
	private static final Map<Integer, String> cache = new HashMap<Integer, String>();
	private final ContextIdSource source;

	public CachedIdSource(Context context, ContextIdSource source) {
		this.source = source;
	}

	String get(int slot) {
		synchronized (cache) {
			String id = cache.get(slot);
			// Nulls are not stored, so a slot with no id is asked again on every call.
			if (id == null) {
				id = source.get(slot);
				if (id != null) {
					cache.put(slot, id);
				}
			}
			return id;
		}
	}
}
