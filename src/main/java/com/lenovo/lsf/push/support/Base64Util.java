/*
 * URL-safe Base64 helpers that drop the trailing "=" padding when encoding and put it back before
 * decoding.
 */
package com.lenovo.lsf.push.support;

import java.io.IOException;

public class Base64Util {
	public static String encodeUnpadded(byte[] data) throws IOException {
		// encode, then trim any "=" padding off the end
		String standardFormat = Base64Codec.encode(data, Base64Codec.URL_SAFE);

		int first = standardFormat.indexOf("=");
		if (first > -1) {
			return standardFormat.substring(0, first);
		} else {
			return standardFormat;
		}
	}

	public static byte[] decodeUnpadded(String id) throws IOException {
		// A length of 3 mod 4 lacks one "=" and 2 lacks two: one input byte encodes to two
		// characters and gets "==".
		int mod = id.length() % 4;
		if (mod == 3) {
			id = id + "=";
		} else if (mod == 2) {
			id = id + "==";
		}
		return Base64Codec.decode(id, Base64Codec.URL_SAFE);
	}
}
