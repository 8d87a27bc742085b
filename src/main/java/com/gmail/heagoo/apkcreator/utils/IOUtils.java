package com.gmail.heagoo.apkcreator.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils {

	/**
	 * Copies the rest of input to output. Neither stream is closed.
	 */
	public static void copy(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[8192];
		int read;
		while ((read = input.read(buffer)) > 0) {
			output.write(buffer, 0, read);
		}
	}
}
