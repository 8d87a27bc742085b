package com.gmail.heagoo.apkcreator.folderutil;

/**
 * Callback that receives the folder path when the user confirms FolderSelectDialog.
 */
public interface FolderSelectInterface {

	/**
	 * When a folder is selected.
	 */
	void folderSeclected(String path);

}
