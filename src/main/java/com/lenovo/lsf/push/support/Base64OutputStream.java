/*
 * Base64-encodes or decodes bytes on their way to the wrapped stream, and bit 1 of options chooses
 * the direction. Bytes collect in a small buffer, three when encoding and four when decoding. Each
 * full group is converted by Base64Codec into the shared outputBuffer and written at once. flush
 * and close push out a final partial group, so callers must flush or close to get trailing output.
 */
package com.lenovo.lsf.push.support;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Base64OutputStream extends FilterOutputStream {
	private boolean encoding;
	private int lineLength;
	private boolean lineBreaks;
	private byte[] buffer;
	private int bufferLength;
	private int bufferPosition;
	private boolean passThrough; // write bytes through without coding
	private int options;
	private byte[] decodeTable; // lookup table for decoding
	private byte[] encodeTable; // lookup table for encoding
	private byte[] outputBuffer;

	public Base64OutputStream(OutputStream out, int options) {
		super(out);
		// Bit 8 turns on a newline after every 76 output characters, and only the encoder uses it.
		this.lineBreaks = (options & 8) > 0;
		this.encoding = (options & 1) > 0;
		this.bufferLength = encoding ? 3 : 4;
		this.buffer = new byte[bufferLength];
		this.bufferPosition = 0;
		this.lineLength = 0;
		this.passThrough = false;
		this.outputBuffer = new byte[4];

		this.options = options;
		this.encodeTable = Base64Codec.encodeTable(options);
		this.decodeTable = Base64Codec.decodeTable(options);
	}

	@Override
	public void write(int theByte) throws IOException {
		if (passThrough) {
			this.out.write(theByte);
		} else {
			if (encoding) {
				buffer[bufferPosition++] = (byte) theByte;
				if (bufferPosition >= bufferLength) {
					this.out.write(Base64Codec.encode3to4(outputBuffer, buffer,
							bufferLength, options));
					lineLength += 4;
					// Each group adds four characters, so a newline follows every 19th group, that
					// is, after 57 input bytes.
					if (lineBreaks && lineLength >= 76) {
						this.out.write('\n');
						lineLength = 0;
					}
					bufferPosition = 0;
				}
			} else {
				// -5 marks white space in the decode table
				if (decodeTable[theByte & 0x7F] > -5) {
					buffer[bufferPosition++] = (byte) theByte;
					if (bufferPosition >= bufferLength) {
						// decode4to3 returns how many bytes it produced, and only that many are
						// written from outputBuffer.
						int bytes = Base64Codec.decode4to3(buffer, 0,
								outputBuffer, 0, options);
						this.out.write(outputBuffer, 0, bytes);
						bufferPosition = 0;
					}
				} else if (decodeTable[theByte & 0x7F] != -5) {
					throw new IOException("Invalid character in Base64 data.");
				}
			}
		}
	}

	@Override
	public void write(byte[] theBytes, int off, int len) throws IOException {
		if (passThrough) {
			this.out.write(theBytes, off, len);
		} else {
			for (int i = 0; i < len; i++) {
				write(theBytes[off + i]);
			}
		}
	}

	public void encodeRemaining() throws IOException {
		// When encoding, a leftover one or two bytes are encoded with their real count: 5 input
		// bytes give one full group from write and a two-byte group here. When decoding, any
		// leftover character means the input length was not a multiple of four.
		if (bufferPosition > 0) {
			if (encoding) {
				this.out.write(Base64Codec.encode3to4(outputBuffer, buffer,
						bufferPosition, options));
				bufferPosition = 0;
			} else {
				throw new IOException("Base64 input not properly padded.");
			}
		}
	}

	@Override
	public void flush() throws IOException {
		encodeRemaining();
		super.flush();
	}

	@Override
	public void close() throws IOException {
		// 1. Ensure that pending characters are written
		flush();
		// 2. Actually close the stream
		// Base class both flushes and closes.
		super.close();
		// After close, the buffer and the wrapped stream are gone, so any further write fails with
		// a NullPointerException.
		buffer = null;
		out = null;
	}
}
