/*
 * encode works on three-byte groups and decode on four significant characters at a time, both
 * through the per-group helpers; decode skips whitespace, rejects any other foreign character and
 * needs padded input.
 */
package com.lenovo.lsf.push.support;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Base64 coding by groups of three bytes and four characters. Options: 1 = encode, 8 = break lines
 * after 76 characters, 16 = URL-safe alphabet ('-' and '_').
 */
class Base64Codec {
	static final int ENCODE = 1;
	static final int DO_BREAK_LINES = 8;
	static final int URL_SAFE = 16;
	/**
	 * The markers are negative, so they never clash with alphabet positions 0 to 63.
	 */
	private static final byte WHITE_SPACE = -5;
	private static final byte EQUALS_SIGN = -1;
	private static final byte INVALID = -9;

	static byte[] encodeTable(int options) {
		String last = (options & URL_SAFE) != 0 ? "-_" : "+/";
		return ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789" + last).getBytes();
	}

	static byte[] decodeTable(int options) {
		byte[] table = new byte[128];
		java.util.Arrays.fill(table, INVALID);
		byte[] alphabet = encodeTable(options);
		for (int i = 0; i < alphabet.length; i++) {
			// Every alphabet character is ASCII, so it is a valid index into the 128-entry table.
			table[alphabet[i]] = (byte) i;
		}
		table[' '] = table['\t'] = table['\n'] = table['\r'] = WHITE_SPACE;
		// '=' is neither whitespace nor invalid, so decode keeps it in the group, and decode4to3
		// stops there.
		table['='] = EQUALS_SIGN;
		return table;
	}

	/** Encodes the first numSigBytes (1 to 3) bytes of in into out4, padded with '='. */
	static byte[] encode3to4(byte[] out4, byte[] in, int numSigBytes, int options) {
		byte[] alphabet = encodeTable(options);
		int group = (in[0] & 0xff) << 16 | (numSigBytes > 1 ? (in[1] & 0xff) << 8 : 0)
				| (numSigBytes > 2 ? in[2] & 0xff : 0);
		for (int i = 0; i < 4; i++) {
			// Positions 0 to numSigBytes get characters and the rest get '='; example: one byte
			// 0x4d gives group 0x4d0000, indices 19 and 16, so "TQ==".
			out4[i] = i <= numSigBytes ? alphabet[(group >>> (18 - 6 * i)) & 0x3f] : (byte) '=';
		}
		return out4;
	}

	/** Decodes four characters at src[srcOff]; returns the number of bytes written to dest (1 to 3). */
	static int decode4to3(byte[] src, int srcOff, byte[] dest, int destOff, int options) {
		byte[] table = decodeTable(options);
		int group = 0;
		int chars = 0;
		for (int i = 0; i < 4 && src[srcOff + i] != '='; i++, chars++) {
			group |= table[src[srcOff + i]] << (18 - 6 * i);
		}
		// Each character adds six bits, so 4 characters give 3 bytes, 3 give 2 and 2 give 1;
		// "TQ==" gives the single byte 0x4d.
		int bytes = chars - 1;
		for (int i = 0; i < bytes; i++) {
			dest[destOff + i] = (byte) (group >>> (16 - 8 * i));
		}
		return bytes;
	}

	static String encode(byte[] data, int options) throws IOException {
		StringBuilder text = new StringBuilder();
		byte[] out4 = new byte[4];
		byte[] in = new byte[3];
		for (int i = 0; i < data.length; i += 3) {
			int n = Math.min(3, data.length - i);
			System.arraycopy(data, i, in, 0, n);
			text.append(new String(encode3to4(out4, in, n, options), "US-ASCII"));
			// i / 3 + 1 counts groups; after every 19 of them (76 characters) a line break goes in
			// unless the data has ended, e.g. 60 bytes break once, after group 19.
			if ((options & DO_BREAK_LINES) != 0 && (i / 3 + 1) % 19 == 0 && i + 3 < data.length) {
				text.append('\n');
			}
		}
		return text.toString();
	}

	static byte[] decode(String text, int options) throws IOException {
		byte[] table = decodeTable(options);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] group = new byte[4];
		byte[] bytes = new byte[3];
		int n = 0;
		for (byte b : text.getBytes("US-ASCII")) {
			// Non-ASCII characters already become '?' in US-ASCII, which the table marks invalid;
			// the negative check guards the table index.
			byte code = b < 0 ? INVALID : table[b];
			if (code == WHITE_SPACE) {
				continue;
			}
			if (code == INVALID) {
				throw new IOException("Invalid character in Base64 data.");
			}
			group[n++] = b;
			if (n == 4) {
				out.write(bytes, 0, decode4to3(group, 0, bytes, 0, options));
				n = 0;
			}
		}
		// Leftover characters mean the count was not a multiple of four, e.g. "TQ=" is rejected.
		if (n != 0) {
			throw new IOException("Base64 input not properly padded.");
		}
		return out.toByteArray();
	}
}
