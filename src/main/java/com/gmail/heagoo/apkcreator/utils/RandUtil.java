package com.gmail.heagoo.apkcreator.utils;

import java.util.Random;

public class RandUtil {

	/**
	 * Returns length random lower-case letters, e.g. "qzkd", so the result can be part of a
	 * package name.
	 */
	public static String getRandomString(int length) {
		Random random = new Random();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append((char) ('a' + random.nextInt(26)));
		}
		return sb.toString();
	}
}
