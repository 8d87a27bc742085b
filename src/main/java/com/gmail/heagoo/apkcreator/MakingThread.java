/*
 * Makes an apk off the UI thread: run asks the maker for replaced entries, then for added entries,
 * and writes a copy of the template into the output folder as an unsigned file. It signs that file
 * into the final apk name and deletes the unsigned copy whether or not signing worked. The result
 * goes into succeed or errorMessage, maker.onFinish is called, and the volatile finished flag is
 * written last. Because that write comes after the others, a poller that sees isFinished true also
 * sees the final succeed and errorMessage.
 */
package com.gmail.heagoo.apkcreator;

import android.content.Context;

import com.android.apksig.ApkSigner;
import com.gmail.heagoo.apkcreator.types.ApkMakingInterface;
import com.gmail.heagoo.apkcreator.utils.IOUtils;
import com.gmail.heagoo.apkcreator.utils.SDCard;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Collections;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Makes an apk in the background: copies the maker's template from the assets into the output
 * folder with the maker's entries replaced and added, then signs it. MakingDialog polls it.
 */
public class MakingThread extends Thread {
	private Context ctx;
	private ApkMakingInterface maker;

	/**
	 * Written last in run; its volatile write publishes succeed and errorMessage to polling
	 * threads.
	 */
	private volatile boolean finished = false;
	private boolean succeed = false;
	/**
	 * Null on success, and also on a failure whose exception has no message.
	 */
	private String errorMessage;

	public MakingThread(Context ctx, ApkMakingInterface maker) {
		this.ctx = ctx;
		this.maker = maker;
	}

	@Override
	public void run() {
		try {
			// The order matters: a maker may prepare its added files while making the replaces
			Map<String, String> replaces = maker.generateReplaces();
			// May return null; writeApk then adds nothing.
			Map<String, String> addedFiles = maker.generateAssetFiles();

			File outDir = new File(SDCard.getRootDirectory() + "/" + Constants.DIR_NAME);
			outDir.mkdirs();
			// E.g. "Wallpaper.apk.unsigned" next to the final "Wallpaper.apk".
			File unsigned = new File(outDir, maker.getTargetApkName() + ".unsigned");
			try {
				writeApk(unsigned, replaces, addedFiles);
				signApk(unsigned, new File(outDir, maker.getTargetApkName()));
			} finally {
				// Runs on failure too; the exception still goes on to the outer catch.
				unsigned.delete();
			}
			// Reached only when both writing and signing returned normally.
			succeed = true;
		} catch (Exception e) {
			e.printStackTrace();
			errorMessage = e.getMessage();
		}
		// Called on success and failure alike, before finished becomes true.
		maker.onFinish(succeed);
		finished = true;
	}

	private void writeApk(File target, Map<String, String> replaces, Map<String, String> addedFiles)
			throws Exception {
		ZipInputStream zis = new ZipInputStream(ctx.getAssets().open(maker.getSourceAssetFile()));
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(target));
		try {
			ZipEntry entry;
			// Entries are copied in template order, and each keeps its original compression
			// method.
			while ((entry = zis.getNextEntry()) != null) {
				String name = entry.getName();
				// The old signature is dropped, the apk is signed again below
				if (name.startsWith("META-INF/")) {
					continue;
				}
				// Keys must equal the entry name exactly, e.g. "resources.arsc"; the whole
				// replacement file is read into memory.
				if (replaces.containsKey(name)) {
					writeEntry(zos, name, entry.getMethod(), readAndClose(new FileInputStream(replaces.get(name))));
				} else {
					// Reads only the current entry, since ZipInputStream reports end of stream at
					// the entry's end.
					writeEntry(zos, name, entry.getMethod(), readAll(zis));
				}
			}
			// Added entries follow the template's; a name already written makes ZipOutputStream
			// throw a duplicate-entry ZipException.
			if (addedFiles != null) {
				for (Map.Entry<String, String> added : addedFiles.entrySet()) {
					writeEntry(zos, added.getKey(), ZipEntry.DEFLATED, readAndClose(new FileInputStream(added.getValue())));
				}
			}
		} finally {
			zis.close();
			zos.close();
		}
	}

	// Stored entries (sounds, pictures) stay stored, so the made app can open them directly
	private static void writeEntry(ZipOutputStream zos, String name, int method, byte[] data)
			throws Exception {
		ZipEntry entry = new ZipEntry(name);
		// A STORED entry must have its size and CRC set before putNextEntry, or ZipOutputStream
		// throws.
		if (method == ZipEntry.STORED) {
			CRC32 crc = new CRC32();
			crc.update(data);
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(data.length);
			entry.setCrc(crc.getValue());
		}
		zos.putNextEntry(entry);
		zos.write(data);
		zos.closeEntry();
	}

	/**
	 * The stream is closed even when reading fails.
	 */
	private static byte[] readAndClose(InputStream input) throws Exception {
		try {
			return readAll(input);
		} finally {
			input.close();
		}
	}

	private static byte[] readAll(InputStream input) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		IOUtils.copy(input, out);
		return out.toByteArray();
	}

	/**
	 * Signs with the key files chosen in the settings, or else with the named key from the assets.
	 */
	private void signApk(File unsigned, File target) throws Exception {
		byte[] keyData, certData;
		String privateKeyPath = SettingActivity.getPrivateKeyPath(ctx);
		String publicKeyPath = SettingActivity.getPublicKeyPath(ctx);
		// Own key files are used only when both paths are given; otherwise the asset pair named in
		// the settings is used.
		if (!"".equals(privateKeyPath) && !"".equals(publicKeyPath)) {
			keyData = readAndClose(new FileInputStream(privateKeyPath));
			certData = readAndClose(new FileInputStream(publicKeyPath));
		} else {
			String keyName = SettingActivity.getSignKeyName(ctx);
			keyData = readAndClose(ctx.getAssets().open(keyName + ".pk8"));
			certData = readAndClose(ctx.getAssets().open(keyName + ".x509.pem"));
		}

		// The key bytes must be an RSA key in PKCS#8 form, and the certificate must be X.509.
		PrivateKey key = KeyFactory.getInstance("RSA")
				.generatePrivate(new PKCS8EncodedKeySpec(keyData));
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(certData));
		// The signer name "CERT" names the v1 signature files, META-INF/CERT.SF and CERT.RSA.
		ApkSigner.SignerConfig signer = new ApkSigner.SignerConfig.Builder("CERT", key,
				Collections.singletonList(cert)).build();
		// Signs with both the v1 JAR scheme and the v2 scheme, writing the result to target.
		new ApkSigner.Builder(Collections.singletonList(signer))
				.setInputApk(unsigned)
				.setOutputApk(target)
				.setV1SigningEnabled(true)
				.setV2SigningEnabled(true)
				.setV3SigningEnabled(false)
				.build()
				.sign();
	}

	public boolean isFinished() {
		return finished;
	}

	/**
	 * Only meaningful once isFinished returns true.
	 */
	public boolean isSucceed() {
		return succeed;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
