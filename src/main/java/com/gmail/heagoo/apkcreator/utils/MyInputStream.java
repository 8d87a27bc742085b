package com.gmail.heagoo.apkcreator.utils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads little-endian ints and exact runs of bytes from a stream.
 */
public class MyInputStream {

	private InputStream in;
	private byte[] intBuf = new byte[4];

	public MyInputStream(InputStream in) {
		this.in = in;
	}

	/**
	 * Reads a little-endian 32-bit int.
	 */
	public int readInt() throws IOException {
		readBytes(intBuf, 0, 4);
		return ManifestModifier.getInt(intBuf, 0);
	}

	/**
	 * Fills exactly len bytes of buf from off, or throws EOFException.
	 */
	public void readBytes(byte[] buf, int off, int len) throws IOException {
		while (len > 0) {
			int n = in.read(buf, off, len);
			if (n < 0) {
				throw new EOFException();
			}
			off += n;
			len -= n;
		}
	}
}
