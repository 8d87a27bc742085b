package com.gmail.heagoo.apkcreator.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The string pool chunk of a binary XML file. It reads UTF-16 or UTF-8 pools and
 * writes them back as UTF-16, with the style offsets and style data copied as they are.
 */
public class ResStringChunk {

	private static final int UTF8_FLAG = 0x100;
	private static final int SORTED_FLAG = 0x1;

	public int stringCount;
	public String[] stringValues;

	// The chunk as read, header included
	byte[] rawChunkData;

	private int headerSize;
	private int styleCount;
	private int stylesStart;

	/**
	 * Reads the whole chunk from is, which must be at the start of a string pool.
	 */
	public ResStringChunk(MyInputStream is) throws IOException {
		int chunkTag = is.readInt();
		int chunkSize = is.readInt();
		if ((chunkTag & 0xFFFF) != 0x0001 || chunkSize < 28) {
			throw new IOException("Not a string pool");
		}
		rawChunkData = new byte[chunkSize];
		ManifestModifier.setInt(rawChunkData, 0, chunkTag);
		ManifestModifier.setInt(rawChunkData, 4, chunkSize);
		is.readBytes(rawChunkData, 8, chunkSize - 8);

		headerSize = chunkTag >>> 16;
		stringCount = ManifestModifier.getInt(rawChunkData, 8);
		styleCount = ManifestModifier.getInt(rawChunkData, 12);
		int flags = ManifestModifier.getInt(rawChunkData, 16);
		int stringsStart = ManifestModifier.getInt(rawChunkData, 20);
		stylesStart = ManifestModifier.getInt(rawChunkData, 24);

		stringValues = new String[stringCount];
		for (int i = 0; i < stringCount; i++) {
			int off = stringsStart + ManifestModifier.getInt(rawChunkData, headerSize + i * 4);
			if ((flags & UTF8_FLAG) != 0) {
				stringValues[i] = readUtf8(off);
			} else {
				stringValues[i] = readUtf16(off);
			}
		}
	}

	/**
	 * Returns the string at index, or null when index is out of range (such as -1).
	 */
	public String getStringByIndex(int index) {
		if (index < 0 || index >= stringCount) {
			return null;
		}
		return stringValues[index];
	}

	/**
	 * Builds the chunk from stringValues as a UTF-16 pool.
	 */
	public byte[] toBytes() throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int[] offsets = new int[stringCount];
		for (int i = 0; i < stringCount; i++) {
			offsets[i] = data.size();
			String s = stringValues[i];
			int len = s.length();
			if (len > 0x7FFF) {
				writeShort(data, 0x8000 | (len >>> 16));
			}
			writeShort(data, len & 0xFFFF);
			data.write(s.getBytes("UTF-16LE"));
			writeShort(data, 0);
		}
		// Keep 4-byte alignment
		while (data.size() % 4 != 0) {
			data.write(0);
		}

		int styleOffsetsPos = headerSize + stringCount * 4;
		int stringsStart = styleOffsetsPos + styleCount * 4;
		int styleLen = (styleCount > 0) ? rawChunkData.length - stylesStart : 0;
		int size = stringsStart + data.size() + styleLen;

		byte[] out = new byte[size];
		System.arraycopy(rawChunkData, 0, out, 0, headerSize);
		ManifestModifier.setInt(out, 4, size);
		int flags = ManifestModifier.getInt(out, 16);
		ManifestModifier.setInt(out, 16, flags & ~(UTF8_FLAG | SORTED_FLAG));
		ManifestModifier.setInt(out, 20, stringsStart);
		ManifestModifier.setInt(out, 24, (styleCount > 0) ? stringsStart + data.size() : 0);
		for (int i = 0; i < stringCount; i++) {
			ManifestModifier.setInt(out, headerSize + i * 4, offsets[i]);
		}
		// Style offsets are relative to the style data, so both are copied unchanged
		System.arraycopy(rawChunkData, styleOffsetsPos, out, styleOffsetsPos, styleCount * 4);
		System.arraycopy(data.toByteArray(), 0, out, stringsStart, data.size());
		if (styleLen > 0) {
			System.arraycopy(rawChunkData, stylesStart, out, size - styleLen, styleLen);
		}
		return out;
	}

	private int getShort(int off) {
		return (rawChunkData[off] & 0xFF) | (rawChunkData[off + 1] & 0xFF) << 8;
	}

	private static void writeShort(ByteArrayOutputStream out, int v) {
		out.write(v & 0xFF);
		out.write((v >> 8) & 0xFF);
	}

	// Length in chars (one or two shorts), then the chars
	private String readUtf16(int off) throws IOException {
		int len = getShort(off);
		off += 2;
		if ((len & 0x8000) != 0) {
			len = ((len & 0x7FFF) << 16) | getShort(off);
			off += 2;
		}
		return new String(rawChunkData, off, len * 2, "UTF-16LE");
	}

	// Length in chars, then in bytes (one or two bytes each), then the bytes
	private String readUtf8(int off) throws IOException {
		off += ((rawChunkData[off] & 0x80) != 0) ? 2 : 1;
		int len = rawChunkData[off] & 0xFF;
		off++;
		if ((len & 0x80) != 0) {
			len = ((len & 0x7F) << 8) | (rawChunkData[off] & 0xFF);
			off++;
		}
		return new String(rawChunkData, off, len, "UTF-8");
	}
}
