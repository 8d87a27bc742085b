/*
 * Checks ManifestModifier's string renaming on binary manifests from the test assets: each result
 * is read back, its string pool parsed, and the bytes after the pool compared with the input. A
 * rename must keep the file size field right, the pool size a multiple of 4, and both the renamed
 * string's index and the string count unchanged. Everything after the pool must stay byte for byte
 * the same. A string not in the pool must give back the input unchanged.
 */
package com.gmail.heagoo.apkcreator.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ManifestModifierTest {
	private static final String PACKAGE = "com.gmail.heagoo.giftapp";

	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		IOUtils.copy(in, out);
		in.close();
		return out.toByteArray();
	}

	/**
	 * The modifier writes to a file path, so its output goes through a temp file and is read back
	 * into memory.
	 */
	private static byte[] rename(byte[] manifest, String oldValue, String newValue) throws Exception {
		File out = File.createTempFile("manifest", ".xml");
		new ManifestModifier(new ByteArrayInputStream(manifest), out.getPath()).renameString(oldValue, newValue);
		return read(new FileInputStream(out));
	}

	private static List<String> strings(byte[] manifest) throws Exception {
		// The first 8 bytes are the file header, so the string pool chunk is parsed from offset 8.
		MyInputStream in = new MyInputStream(new ByteArrayInputStream(manifest, 8, manifest.length - 8));
		return Arrays.asList(new ResStringChunk(in).stringValues);
	}

	// What follows the string pool: the resource map and the elements
	private static byte[] body(byte[] manifest) {
		// The pool's chunk size sits at offset 12, four bytes into the pool chunk. A pool of 1000
		// bytes therefore ends at byte 1008.
		int poolEnd = 8 + ManifestModifier.getInt(manifest, 12);
		return Arrays.copyOfRange(manifest, poolEnd, manifest.length);
	}

	@Test
	public void renamesAPoolStringToAnyLength() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		byte[] original = read(ctx.getAssets().open("AndroidManifest.1"));
		List<String> before = strings(original);
		assertTrue(before.contains(PACKAGE));

		// Against the 24-character package name, a 3-character and a 27-character name cover both
		// shrinking and growing the pool.
		for (String name : new String[] { "a.b", "apkcreator.gift.longer.name" }) {
			byte[] renamed = rename(original, PACKAGE, name);
			// Offset 4 holds the whole file's size, which must follow any change in the pool's
			// length.
			assertEquals(renamed.length, ManifestModifier.getInt(renamed, 4));
			assertEquals(0, ManifestModifier.getInt(renamed, 12) % 4);
			List<String> after = strings(renamed);
			assertEquals(before.indexOf(PACKAGE), after.indexOf(name));
			assertFalse(after.contains(PACKAGE));
			assertEquals(before.size(), after.size());
			assertArrayEquals(body(original), body(renamed));
		}
	}

	@Test
	public void anAbsentStringLeavesTheFileAsItWas() throws Exception {
		byte[] original = read(RuntimeEnvironment.getApplication().getAssets().open("AndroidManifest.2"));
		assertArrayEquals(original, rename(original, "com.example.absent", "a.b"));
	}
}
