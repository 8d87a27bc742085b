package com.gmail.heagoo.apkcreator.utils;

import java.io.FileOutputStream;
import java.io.IOException;

public class UTF8Writer {

	/**
	 * Writes text to the file as UTF-8, replacing what was there. Returns false on failure.
	 */
	public static boolean writeFile(String filePath, String text) {
		try (FileOutputStream out = new FileOutputStream(filePath)) {
			out.write(text.getBytes("UTF-8"));
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
