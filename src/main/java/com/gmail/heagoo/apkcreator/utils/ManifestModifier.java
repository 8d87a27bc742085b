package com.gmail.heagoo.apkcreator.utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import android.util.Log;

/**
 * Renames a string in a binary AndroidManifest.xml and writes the result to a file.
 * Only the string pool is rebuilt; the chunks after it are copied as they are.
 */
public class ManifestModifier {

	private static final String TAG = "ManifestModifier";

	private String outputPath;
	private int fileTag;
	private ResStringChunk stringChunk;
	private byte[] restData;

	/**
	 * Reads the whole binary manifest and closes the stream.
	 */
	public ManifestModifier(InputStream binaryManifest, String outputPath) throws IOException {
		this.outputPath = outputPath;
		try {
			MyInputStream is = new MyInputStream(binaryManifest);
			fileTag = is.readInt();
			int fileSize = is.readInt();
			if (fileTag != 0x00080003) {
				throw new IOException("Not a binary XML file");
			}
			stringChunk = new ResStringChunk(is);
			restData = new byte[fileSize - 8 - stringChunk.rawChunkData.length];
			is.readBytes(restData, 0, restData.length);
		} finally {
			binaryManifest.close();
		}
	}

	/**
	 * Replaces oldValue by newValue in the string pool and writes the file to the output
	 * path. When oldValue is absent the file is written unchanged.
	 */
	public void renameString(String oldValue, String newValue) throws IOException {
		boolean found = false;
		for (int i = 0; i < stringChunk.stringCount; i++) {
			if (oldValue.equals(stringChunk.stringValues[i])) {
				stringChunk.stringValues[i] = newValue;
				found = true;
			}
		}
		if (!found) {
			log("String not found: %s", oldValue);
		}
		byte[] pool = found ? stringChunk.toBytes() : stringChunk.rawChunkData;

		byte[] header = new byte[8];
		setInt(header, 0, fileTag);
		setInt(header, 4, 8 + pool.length + restData.length);
		FileOutputStream fos = new FileOutputStream(outputPath);
		try {
			fos.write(header);
			fos.write(pool);
			fos.write(restData);
		} finally {
			fos.close();
		}
	}

	/**
	 * Reads a little-endian int at off.
	 */
	public static int getInt(byte[] buf, int off) {
		return (buf[off] & 0xFF) | (buf[off + 1] & 0xFF) << 8
				| (buf[off + 2] & 0xFF) << 16 | (buf[off + 3] & 0xFF) << 24;
	}

	/**
	 * Writes value as a little-endian int at off.
	 */
	public static void setInt(byte[] buf, int off, int value) {
		buf[off] = (byte) value;
		buf[off + 1] = (byte) (value >> 8);
		buf[off + 2] = (byte) (value >> 16);
		buf[off + 3] = (byte) (value >> 24);
	}

	/**
	 * Debug log; format and args are as in String.format.
	 */
	public static void log(String format, Object... args) {
		Log.d(TAG, String.format(format, args));
	}
}
