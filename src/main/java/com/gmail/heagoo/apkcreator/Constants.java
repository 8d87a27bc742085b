package com.gmail.heagoo.apkcreator;

/**
 * Folder under external storage where the home screen looks for created apps.
 */
public class Constants {
	// The output directory's name
	public static final String DIR_NAME = "ApkCreator";
}
