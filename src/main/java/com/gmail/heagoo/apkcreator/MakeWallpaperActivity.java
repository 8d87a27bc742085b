/*
 * Builds a wallpaper apk from a picture the user picks and an app name they type. Picking a
 * picture goes through the gallery and onActivityResult into setWallpaperImage, which sets
 * wallpaperPath. The create button reads the name into inputedAppName, checks both inputs, then
 * starts a MakingThread with this activity as its maker. The thread calls generateReplaces, which
 * writes a manifest with a renamed package and a resources.arsc with the label into the working
 * folder. It maps those files and the picture onto template entries, so both fields must be set
 * before the thread starts.
 */
package com.gmail.heagoo.apkcreator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.gmail.heagoo.apkcreator.types.ApkMakingInterface;
import com.gmail.heagoo.apkcreator.utils.Display;
import com.gmail.heagoo.apkcreator.utils.ManifestModifier;
import com.gmail.heagoo.apkcreator.utils.SDCard;
import com.gmail.heagoo.common.ImageZoomer;
import com.gmail.heagoo.common.RefInvoke;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Makes a wallpaper app from a picked picture and a name.
 */
public class MakeWallpaperActivity extends Activity implements OnClickListener,
		ApkMakingInterface {

	/**
	 * Request code that ties the gallery result in onActivityResult to the pick started in
	 * onClick.
	 */
	private final static int SELECT_WALLPAPER = 1;
	// Where the label's bytes start in the wallpaper.res asset
	private final static int LABEL_OFFSET = 929;

	/**
	 * Stays null when the reflective creation throws, and is handed to MakingDialog as it is.
	 */
	private Object adManager;
	private EditText appNameEt;
	private ImageView wallpaperImage;
	/**
	 * Null until a picked picture yields a thumbnail; while null, createWallpaperApk refuses to
	 * build.
	 */
	private String wallpaperPath;
	/**
	 * Read on the button click, before the thread starts, and used later on the making thread by
	 * generateReplaces.
	 */
	private String inputedAppName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_wallpaper);

		appNameEt = (EditText) findViewById(R.id.target_app_name);
		wallpaperImage = (ImageView) findViewById(R.id.iv_wallpaper_image);
		wallpaperImage.setOnClickListener(this);
		Button createApkBtn = (Button) findViewById(R.id.buttonCreateApk);
		createApkBtn.setOnClickListener(this);

		// Init InterestAdManager object by reflection.
		try {
			// Any exception leaves adManager null, so the screen works without that class.
			adManager = RefInvoke.createInstance("com.gmail.heagoo.apkcreator.free.InterestAdManager",
							new Class<?>[]{ Context.class }, new Object[]{ this });
		} catch (Exception e) {
			// Failed to create target object
		}
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.iv_wallpaper_image) {
			// The chosen picture's Uri comes back to onActivityResult under SELECT_WALLPAPER.
			Intent openAlbumIntent = new Intent(Intent.ACTION_GET_CONTENT);
			openAlbumIntent.setDataAndType(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			startActivityForResult(openAlbumIntent, SELECT_WALLPAPER);
		} else if (viewId == R.id.buttonCreateApk) {
			createWallpaperApk();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick is ignored, and the previous picture stays.
		if (resultCode == RESULT_OK && requestCode == SELECT_WALLPAPER) {
			setWallpaperImage(data.getData());
		}
	}

	// The picture is kept only when its thumbnail can be shown
	private void setWallpaperImage(Uri uri) {
		// Asks the provider for the picture's file path, which the zip writer later reads
		// directly.
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
		if (cursor == null) {
			return;
		}
		// A documents app has no such column
		int column = cursor.getColumnIndex(proj[0]);
		// Path is null when the column is absent or the cursor has no rows.
		String path = column >= 0 && cursor.moveToFirst() ? cursor.getString(column) : null;
		cursor.close();
		// Thumbnail is bounded by half the screen width on each side, e.g. 540 x 540 on a
		// 1080-pixel-wide screen.
		int size = Display.getWidth(this) / 2;
		Bitmap bitmap = (path == null) ? null : new ImageZoomer().getImageThumbnail(path, size, size);
		if (bitmap != null) {
			wallpaperPath = path;
			wallpaperImage.setImageBitmap(bitmap);
		}
	}

	protected void createWallpaperApk() {
		inputedAppName = appNameEt.getText().toString();
		// The picture is checked before the name, and a name of only spaces counts as empty.
		if (wallpaperPath == null) {
			Toast.makeText(this, "No picture selected!", Toast.LENGTH_SHORT).show();
		} else if (inputedAppName.trim().equals("")) {
			Toast.makeText(this, "App Name can not be empty!", Toast.LENGTH_SHORT).show();
		} else {
			// Start background thread
			MakingThread thread = new MakingThread(this, this);
			thread.start();

			// The dialog gets the thread so it can poll its finished and result state.
			MakingDialog dlg = new MakingDialog(this, thread, adManager);
			dlg.show();
		}
	}

	@Override
	public String getSourceAssetFile() {
		// Asset name of the template zip opened by MakingThread.writeApk.
		return "wallpaper.tpl";
	}

	@Override
	public String getTargetApkName() {
		// Final name in the output folder; the temporary unsigned file adds ".unsigned" to it.
		return "Wallpaper.apk";
	}

	@Override
	public Map<String, String> generateReplaces() {
		Map<String, String> replaces = new HashMap<String, String>();
		// Same folder that MakingThread writes the apk into.
		String workingDirPath = SDCard.getRootDirectory() + "/" + Constants.DIR_NAME;
		new File(workingDirPath).mkdirs();

		// Modify AndroidManifest.xml file
		try {
			String manifestPath = workingDirPath + "/AndroidManifest.xml";
			// ManifestModifier closes this stream itself, and renameString writes the changed
			// manifest to manifestPath.
			InputStream input = getAssets().open("AndroidManifest.3");
			ManifestModifier m = new ManifestModifier(input, manifestPath);
			m.renameString("com.gmail.heagoo.wallpaper", SettingActivity.getWallpaperPackagePath(this));
			// Put only after the file is written; on failure the template's own manifest is kept.
			replaces.put("AndroidManifest.xml", manifestPath);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Prepare resources.arsc
		try {
			String resFilePath = workingDirPath + "/resources.arsc";
			// Only IOException is caught here; any other exception reaches MakingThread.run and
			// marks the build failed.
			FileOutputStream fos = new FileOutputStream(resFilePath);
			InputStream input = getAssets().open("wallpaper.res");
			// The typed name and LABEL_OFFSET go to the shared helper that writes the label into
			// the resource table.
			MakeGiftAppActivity.prepareResourceFile(input, fos, inputedAppName, LABEL_OFFSET);
			replaces.put("resources.arsc", resFilePath);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The picked file is read straight from its original path when the zip is written.
		replaces.put("res/drawable-nodpi/wallpaper.jpg", wallpaperPath);
		return replaces;
	}

	@Override
	public Map<String, String> generateAssetFiles() {
		// Null means no entries are added; writeApk checks for it.
		return null;
	}

	@Override
	public void onFinish(boolean result) {
	}
}
