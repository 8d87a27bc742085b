package com.gmail.heagoo.apkcreator.utils;

import android.os.Environment;

public class SDCard {
	
	/**
	  * Whether SD card is available
	  */
	 public static boolean exist()
	 {
		// A read-only mount reports a different state, so it gives false.
		return Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED);
	 }
	 
	 /**
	  * Get the path of SD card
	  */
	 public static String getRootDirectory(){
		return Environment.getExternalStorageDirectory().getPath();
	 }

}
