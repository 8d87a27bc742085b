package com.gmail.heagoo.apkcreator.folderutil;

/**
 * Callbacks that let the caller of FileSelectDialog choose which files are listed and receive the
 * selected path.
 */
public interface FileSelectInterface {

	/**
	 * When a file is selected.
	 */
	void fileSeclected(String path);

	/**
	 * Check if this is a desired file.
	 */
	boolean isTargetFile(String fileName);
}
