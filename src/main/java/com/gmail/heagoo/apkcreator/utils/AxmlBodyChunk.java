/*
 * Rewrites the body chunks of a binary Android XML manifest after one string has been inserted
 * into its string table at addedAttrPosition. parseNext reads one chunk per call from the stream
 * into rawChunkData. It shifts each string index at or past the insertion point up by one, and for
 * the manifest start tag it appends an extra attribute named by the inserted string in the android
 * namespace. Callers call parseNext repeatedly and take each chunk's bytes with getRawChunkData
 * before the next call replaces them. stringCount and the android and manifest indices come from
 * the table passed in, so that table must already reflect the insertion.
 */
package com.gmail.heagoo.apkcreator.utils;

import java.io.IOException;

class AxmlBodyChunk {
	
	ResStringChunk stringChunk;

	/**
	 * Index of the "android" string, used as the namespace of the added attribute; it stays 0 if
	 * no such string exists, and when there are duplicates the last match wins.
	 */
	private int androidIndex;
	private int manifestIndex;
	
	/**
	 * Insertion point in the string table; it is also the name index given to the added attribute.
	 */
	private int addedAttrPosition;
	private int stringCount;
	
	/**
	 * parseNext matches chunkTag against these values; cdataTag chunks and any unmatched tag pass
	 * through with no index rewrite.
	 */
	public static int startTag = 0x00100102;
	public static int endTag = 0x00100103;
	public static int cdataTag = 0x00100104;
	public static int namespaceTag = 0x00100100;
	public static int endDocTag = 0x00100101;
	
	private byte[] rawChunkData;
	
	public byte[] getRawChunkData() {
		return rawChunkData;
	}
	
	public AxmlBodyChunk(int addedAttrPosition, ResStringChunk strChunk) {
		this.addedAttrPosition = addedAttrPosition;
		this.stringCount = strChunk.stringCount;
		this.stringChunk = strChunk;
		
		// Find out the string index of manifest and android tags
		for (int i=0; i<stringCount; i++) {
			if ("android".equals(strChunk.stringValues[i])) {
				androidIndex = i;
			}
			else if ("manifest".equals(strChunk.stringValues[i])) {
				manifestIndex = i;
			}
		}
	}
	
	/**
	 * Only type 3 returns true and every other value returns false, so only string-typed attribute
	 * data has its index shifted.
	 */
	private boolean isTypeRefToStrTable(int type) {
		boolean ret = false;
		if (type == 0x03) {  // 3=reference of string table
            ret = true;
        }
		else if (type == 0x02) {
			ret = false;
		}
		else if (type == 0x01) {
			ret = false;
		}
		else if (type == 0x04) {
			ret = false;
		}
		else if (type == 0x11) {
			ret = false;
		}
		else if (type == 0x12) {
			ret = false;
		}
		else if (type == 0x05) {
			ret = false;
		}
		else if (type == 0x06) {
			ret = false;
		}
		else if (type >= 0x1c && type <= 0x1f) {
			ret = false;
		}
		else if (type >= 0x10 && type <= 0x1f) {
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * Shifts an index at or past the insertion point and writes it back at offset. Example with
	 * addedAttrPosition 5 and stringCount 20: 4 stays 4, 5 becomes 6, and 19 stays 19. An absent
	 * reference stored as -1 lies below any non-negative insertion point and is left alone.
	 */
	private int changeIndex(int strIndex, int offset) {
		// We added an index into the string table, update the references
        if (strIndex >= addedAttrPosition && strIndex < stringCount-1) {
        	ManifestModifier.setInt(rawChunkData, offset, strIndex+1);
        	strIndex++;
        }
        return strIndex;
	}
	
	/**
	  *  Read next chunk
	  *  @return chunk type
	  */
	public int parseNext(MyInputStream is) throws IOException {
		// The header is two ints, the type and then the total size; the body is read in after
		// them, so the buffer holds the whole chunk.
		int chunkTag = is.readInt();
		int chunkSize = is.readInt();
		
		rawChunkData = new byte[chunkSize];
		ManifestModifier.setInt(rawChunkData, 0, chunkTag);
		ManifestModifier.setInt(rawChunkData, 4, chunkSize);
		// An 8-byte chunk has no body to read.
		if (chunkSize > 8) {
			is.readBytes(rawChunkData, 8, chunkSize-8);
		}
		
		if (chunkTag == startTag) {
			// For an element, the namespace index is at offset 16 and the name index at 20.
			int nameNsSi = ManifestModifier.getInt(rawChunkData, 16);
			
			// Update string index
			nameNsSi = changeIndex(nameNsSi, 16);
			
			int nameSi = ManifestModifier.getInt(rawChunkData, 20);
			
			nameSi = changeIndex(nameSi, 20);
			
			// The attribute count is at offset 28; attributes start at offset 36 and take 20 bytes
			// each, so attribute 2 starts at 76.
			int attrNum = ManifestModifier.getInt(rawChunkData, 28);
            for (int attrIdx=0; attrIdx<attrNum; attrIdx++) {
                // First 5 integers are: nsId, nameId, rawValId, TypedVal.{size,zero}, data
            	int attrNsIdx = ManifestModifier.getInt(rawChunkData, attrIdx*20+36);
            	attrNsIdx = changeIndex(attrNsIdx, attrIdx*20+36);
            	
            	int attrNameIdx = ManifestModifier.getInt(rawChunkData, attrIdx*20+36+4);
            	attrNameIdx = changeIndex(attrNameIdx, attrIdx*20+36+4);
            	
            	int attrValIdx = ManifestModifier.getInt(rawChunkData, attrIdx*20+36+8);
            	attrValIdx = changeIndex(attrValIdx, attrIdx*20+36+8);
            	
            	int type = ManifestModifier.getInt(rawChunkData, attrIdx*20+36+12);
            	// The type is taken from the upper half of the fourth attribute int, and its two
            	// bytes are swapped before the check.
            	type = type >> 16;
            	// Swap the two bytes of the type value
            	type = ((0x00FF)&type)<<8 | (0xFF&(type>>8));
            	
            	int attrValIdx2 = ManifestModifier.getInt(rawChunkData, attrIdx*20+36+16);
            	if (isTypeRefToStrTable(type)) {
            		// The data word holds a string index only for string-typed values; for other
            		// types it holds plain numbers that must not be shifted.
            		attrValIdx2 = changeIndex(attrValIdx2, attrIdx*20+36+16);
            	}
            	
            	ManifestModifier.log("%s=%s, type = 0X%x, attrValIdx=%d, attrValIdx2=%d", 
            			this.stringChunk.getStringByIndex(attrNameIdx), stringChunk.getStringByIndex(attrValIdx),
            			type, attrValIdx, attrValIdx2);
            }
            // nameSi has already been shifted, and manifestIndex was found in the updated table,
            // so the two compare correctly.
            if (nameSi == manifestIndex) {
            	//add a new attribute
            	byte[] newRawBuf = new byte[rawChunkData.length+20];
            	System.arraycopy(rawChunkData, 0, newRawBuf, 0, chunkSize);
            	
            	int pos = chunkSize;
    			ManifestModifier.setInt(newRawBuf, pos, androidIndex);
    			pos += 4;
    			ManifestModifier.setInt(newRawBuf, pos, addedAttrPosition);
    			pos += 4;
    			ManifestModifier.setInt(newRawBuf, pos, 0xFFFFFFFF);  // attr value
    			pos += 4;
    			ManifestModifier.setInt(newRawBuf, pos, 0x10000008);
    			pos += 4;
    			ManifestModifier.setInt(newRawBuf, pos, 0);
    			chunkSize += 20;
    			
    			ManifestModifier.setInt(newRawBuf, 4, chunkSize);
    			attrNum++;
    			ManifestModifier.setInt(newRawBuf, 28, attrNum);
    			
    			rawChunkData = newRawBuf;
            }
		}
		else if (chunkTag == endTag) {
			// These chunks also carry string indices at offsets 16 and 20; only the rewrite into
			// rawChunkData matters here, because the returned values go unused.
			int nameNsSi = ManifestModifier.getInt(rawChunkData, 16);
			
			// Update string index
			changeIndex(nameNsSi, 16);
			
			int nameSi = ManifestModifier.getInt(rawChunkData, 20);
			
			changeIndex(nameSi, 20);
		}
		else if (chunkTag == endDocTag) {
			int prefix = ManifestModifier.getInt(rawChunkData, 16);
			prefix = changeIndex(prefix, 16);
			int uri = ManifestModifier.getInt(rawChunkData, 20);
			changeIndex(uri, 20);
		}
		else if (chunkTag == namespaceTag) {
			int prefix = ManifestModifier.getInt(rawChunkData, 16);
            prefix = changeIndex(prefix, 16);
			int uri = ManifestModifier.getInt(rawChunkData, 20);
            changeIndex(uri, 20);
		}
		return chunkTag;
	}
}
