/*
 * Home screen that launches the three app-making screens, the settings screen and a file browser
 * opened on the output folder under external storage. Each onResume checks whether that folder
 * exists and shows its path along with the folder button, or hides both. The ad manager is created
 * in onCreate and follows the activity's pause, resume and destroy calls. Helpers for installing
 * or sharing the generated Gift.apk, finding a MIME type from a file name and opening a store page
 * are also kept here. The close button ends the whole process.
 */
package com.gmail.heagoo.apkcreator;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.gmail.heagoo.apkcreator.folderutil.FileExploreActivity;
import com.gmail.heagoo.apkcreator.utils.ADManager;
import com.gmail.heagoo.apkcreator.utils.ActivityUtil;
import com.gmail.heagoo.apkcreator.utils.SDCard;

import java.io.File;

public class MainActivity extends Activity {

	/**
	 * Kept as a field because update() changes its visibility on every resume.
	 */
	private Button showApkButton;
	/**
	 * Created in onCreate; onPause, onResume and onDestroy all call it, so they rely on onCreate
	 * having run first.
	 */
	private ADManager adManager;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The superclass result is ignored and the item is always reported as handled.
		super.onOptionsItemSelected(item);

		int id = item.getItemId();
		if (id == R.id.action_settings) {
			Intent i = new Intent(this, SettingActivity.class);
			startActivity(i); 
		}

		return true;
	}

	private void init() {
		Button wallpaperBtn = (Button) findViewById(R.id.buttonWallpaperApp);
		wallpaperBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this,
						MakeWallpaperActivity.class);
				MainActivity.this.startActivity(intent);
			}
		});

		Button makeBtn = (Button) findViewById(R.id.buttonMakeGiftApp);
		makeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, MakeGiftAppActivity.class);
				MainActivity.this.startActivity(intent);
			}
		});

		Button installBtn = (Button) findViewById(R.id.buttonMakePicApp);
		installBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this,
						MakePhotoAppActivity.class);
				MainActivity.this.startActivity(intent);
			}
		});

		// This is a close button now
		Button getproBtn = (Button) findViewById(R.id.buttonGetPro);
		getproBtn.setText(R.string.close);
		getproBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Kills the app's own process instead of finishing, so every activity in it ends
				// at once.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});

		ImageView configImg = (ImageView)findViewById(R.id.config_image);
		configImg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(MainActivity.this, SettingActivity.class);
				startActivity(i); 
			}
		});
		
		showApkButton = (Button) findViewById(R.id.buttonSendApp);
		showApkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openFolder();
			}
		});
	}

	/**
	 * Run from onResume so a folder created by a maker screen shows up on return.
	 */
	private void update() {
		String apkPath = getApkPath();
		
		TextView tv = (TextView) findViewById(R.id.textViewLocation);
		if (apkPath != null) {
			tv.setText("Created apps are located in " + apkPath);
			showApkButton.setVisibility(View.VISIBLE);
		} else {
			tv.setText("");
			showApkButton.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		init();

		// Init AD
		adManager = ADManager.init(this, R.id.adViewLayout);
	}

	@Override
	public void onPause() {
		// The ad pauses before the superclass call and resumes after it, so it is active only
		// while the activity is.
		adManager.pause();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		update();
		adManager.resume();
	}

	@Override
	public void onDestroy() {
		adManager.destroy();
		super.onDestroy();
	}

	private void showTip(String tip) {
		Toast.makeText(this, tip, Toast.LENGTH_LONG).show();
	}

	/**
	 * Returns the output folder path with a trailing slash only when external storage is mounted
	 * and the folder exists; otherwise null.
	 */
	private String getApkPath() {
		String result = null;
		boolean exist = false;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File sdCardDir = Environment.getExternalStorageDirectory();
			String apkPath = sdCardDir.getAbsolutePath() + "/"
					+ Constants.DIR_NAME + "/";

			File f = new File(apkPath);
			exist = f.exists();
			if (exist) {
				result = apkPath;
			}
		}

		return result;
	}

	/**
	 * Looks for Gift.apk in the output folder and returns its file URI, or null with a toast.
	 */
	private Uri getUri() {
		Uri result = null;

		boolean exist = false;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File sdCardDir = Environment.getExternalStorageDirectory();
			String apkPath = sdCardDir.getAbsolutePath() + "/"
					+ Constants.DIR_NAME + "/" + "Gift.apk";

			File f = new File(apkPath);
			exist = f.exists();
			if (exist) {
				result = Uri.fromFile(f);
			}
		}

		// exist stays false when storage is unmounted as well, so the toast covers both the
		// missing-file and no-storage cases.
		if (!exist) {
			showTip("Can not find the made app.");
		}

		return result;
	}

	private void installApp() {
		Uri uri = getUri();
		if (uri != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// The package-archive MIME type routes the file to the system installer.
			intent.setDataAndType(uri, "application/vnd.android.package-archive");
			startActivity(intent);
		}
	}

	private void sendEmail() {
		Uri uri = getUri();
		if (uri != null) {
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			// "1.apk" is a placeholder name used only to look up the MIME type for the "apk"
			// extension.
			String mimeType = getMimeTypeByName(this, "1.apk");
			intent.setType(mimeType);

			String bodyText = "Happy birthday!\n"
					+ "To celebrate it, I cooked an app for your Android mobile, install and enjoy it!";
			intent.putExtra(android.content.Intent.EXTRA_TEXT, bodyText);

			intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					"Happy Birthday!");
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			Intent.createChooser(intent, "Choose Email Client");
			startActivity(intent);
		}
	}
	
    public void openFolder()
    {
        Intent intent = new Intent(this, FileExploreActivity.class);
        
        String tempFolder = SDCard.getRootDirectory() + "/" +
				Constants.DIR_NAME;
        // Passed under the "initFolder" key so the file browser opens in the output folder.
        ActivityUtil.attachParam(intent, "initFolder", tempFolder);
        
        startActivity(intent);
    }

	/**
	 * Takes the text after the last dot as the extension, e.g. "1.apk" gives "apk". A null or
	 * empty name, a name without a dot, or an unknown extension gives null.
	 */
	public static String getMimeTypeByName(Context context, String fileName)
	{
		String extension, type = null;
		
		if (fileName != null && fileName.length() != 0)
		{
			extension = null;
			int i = fileName.lastIndexOf(".");
			if (i >= 0)
			{
				extension = fileName.substring(i + 1);
			}
			
			if ( extension != null )
			{
				MimeTypeMap mime = MimeTypeMap.getSingleton();
				type = mime.getMimeTypeFromExtension(extension);
			}
		}

		return type;
	}

	/**
	 * Opens the store page for this package name with ".pro" appended, using the market: scheme
	 * first and the web store address when no app handles that scheme.
	 */
	protected void viewProVersion() {
		// Try the market name
		String proApp = getPackageName() + ".pro";
		Uri uri = Uri.parse("market://details?id=" + proApp);

		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		try {
			startActivity(goToMarket);
		} catch (ActivityNotFoundException anfe) {
			// If the market activity isn't found, try the URI scheme
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + proApp)));
		}
	}
}
