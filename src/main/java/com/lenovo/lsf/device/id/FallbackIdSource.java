/*
 * Wraps CachedIdSource and returns the first usable id of the two slots.
 */
package com.lenovo.lsf.device.id;

import android.content.Context;

/** Asks the given slot first, then the other slot, and drops blank or all-zero ids. */
public class FallbackIdSource {
	private final CachedIdSource source;

	public FallbackIdSource(Context context, CachedIdSource source) {
		this.source = source;
	}

	String get(int slot) {
		String id = valid(source.get(slot));
		// Any slot other than 0 falls back to slot 0, e.g. slot 1 holding "0000" returns slot 0's
		// id.
		return id != null ? id : valid(source.get(slot == 0 ? 1 : 0));
	}

	private static String valid(String id) {
		// "0+" must match the whole id, so "000" is dropped but "0001" is kept.
		return id == null || id.trim().length() == 0 || id.matches("0+") ? null : id;
	}
}
