package com.gmail.heagoo.apkcreator.types;

import java.util.Map;

/**
 * What a maker screen tells MakingThread: the template, the output name, and the entries to
 * replace or add.
 */
public interface ApkMakingInterface {

	/**
	 * Asset name of the template apk.
	 */
	String getSourceAssetFile();

	/**
	 * File name of the made apk in the output folder.
	 */
	String getTargetApkName();

	/**
	 * Entry name in the template -> path of the file that replaces it. Called first.
	 */
	Map<String, String> generateReplaces();

	/**
	 * Entry name -> path of a file to add, or null. Called after generateReplaces.
	 */
	Map<String, String> generateAssetFiles();

	/**
	 * Called on the making thread when the apk is done or has failed.
	 */
	void onFinish(boolean result);
}
