/*
 * Shows one picture full-screen with pinch and drag support, loading it from a plain file path or
 * from an entry inside a zip file, both passed as string parameters in the launching intent.
 * onCreate reads the parameters and measures the screen. It then decodes on a worker thread and
 * hands the bitmap back to the UI thread, where a GestureImageView is built and added to the
 * layout. A failed decode closes the activity. The delete button returns result code 100 to the
 * caller before closing, while the close button just closes.
 */
package com.gmail.heagoo.apkcreator;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.gmail.heagoo.apkcreator.utils.ActivityUtil;
import com.polites.android.GestureImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ImageViewActivity extends Activity implements View.OnClickListener {

	// Parameter 1
	private String zipFilePath;

	// Parameter 2
	private String entryName;
	
	// Parameter 3
	private String imageFilePath;

	/**
	 * Null until the decoded bitmap reaches the UI thread; it is created in showBitmap, not in
	 * initViews.
	 */
	protected GestureImageView view;

	/**
	 * Screen size in pixels, set before decoding starts because decodeBitmapFile divides by both
	 * values.
	 */
	private int screenWidth, screenHeight;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_imageview);

		Intent intent = getIntent();
		zipFilePath = ActivityUtil.getParam(intent, "zipFilePath");
		entryName = ActivityUtil.getParam(intent, "entryName");
		imageFilePath = ActivityUtil.getParam(intent, "imageFilePath");

		// Must run before the worker thread starts, or the sample-size division would see zero
		// sizes.
		getScreenSize();
		initViews();
		
		new Thread() {
			public void run() {
				Bitmap bitmap = decodeBitmap();
				showBitmapInUiThread(bitmap);
			}
		}.start();
	}

	private void getScreenSize() {
		Display display = getWindowManager().getDefaultDisplay();
        Point outSize = new Point();
        try {
        	// Older platforms lack getSize and throw NoSuchMethodError, so the older width and
        	// height getters fill the point instead.
        	display.getSize(outSize);
        } catch (NoSuchMethodError e) {
            outSize.x = display.getWidth();
            outSize.y = display.getHeight();
        }
        screenWidth = outSize.x;
        screenHeight = outSize.y;
	}

	private void initViews() {
		Button deleteBtn = (Button) findViewById(R.id.buttonDeletePic);
		deleteBtn.setOnClickListener(this);

		Button closeBtn = (Button) findViewById(R.id.buttonClose);
		closeBtn.setOnClickListener(this);
	}

	/**
	 * A file path wins when both kinds of parameter are present; the zip entry is read only when
	 * imageFilePath is null.
	 */
	private Bitmap decodeBitmap() {
		if (imageFilePath != null) {
			return decodeBitmapFile(imageFilePath);
		} else {
			return decodeBitmapFromZip();
		}
	}

	private Bitmap decodeBitmapFile(String imagePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// First pass reads only the image dimensions into options, with no pixel memory allocated.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, options); 
        int originHeight = options.outHeight;  
        int originWidth = options.outWidth;  

        // Use the smaller of the two scale factors
        int inSampleSize = originWidth / screenWidth;
        int hSize = originHeight / screenHeight;
        // Integer ratios are floored and the smaller one kept; e.g. a 3000x2000 image on a
        // 1080x1920 screen gives 2 and 1, so 1 is used, and an image smaller than the screen gives
        // 0, which the next check raises to 1.
        if (inSampleSize > hSize) {
        	inSampleSize = hSize;
        }
        if (inSampleSize <= 0) {
        	inSampleSize = 1;
        }
		options.inJustDecodeBounds = false;
		options.inSampleSize  = inSampleSize; 
		return BitmapFactory.decodeFile(imagePath, options);
	}
	
	private void showBitmapInUiThread(final Bitmap bitmap) {
		// With no bitmap the screen closes without showing anything; the zip path has already
		// shown its own error toast.
		if (bitmap == null) {
			finish();
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showBitmap(bitmap);
				}
			});
		}
	}

	private void showBitmap(Bitmap bitmap) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

		view = new GestureImageView(this);
		view.setImageBitmap(bitmap);
		view.setLayoutParams(params);
		
		// A bitmap that fits the screen is drawn at its natural scale and centered; larger ones
		// keep the view's default starting scale and position.
		if (bitmap.getWidth() <= screenWidth
				&& bitmap.getHeight() <= screenHeight) {
			view.setStartingScale(1.0f);
			view.setStartingPosition(screenWidth / 2.0f, screenHeight / 2.0f);
		}

		ViewGroup layout = (ViewGroup) findViewById(R.id.layout);
		layout.addView(view);
	}

	private Bitmap decodeBitmapFromZip() {
		Bitmap bitmap = null;
		ZipFile zipFile = null;
		InputStream is  = null;
		try {
			zipFile = new ZipFile(zipFilePath);
			ZipEntry entry = zipFile.getEntry(entryName);
			is = zipFile.getInputStream(entry);
			// Zip entries are decoded in one pass with no downsampling, unlike decodeBitmapFile.
			bitmap = BitmapFactory.decodeStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			// Called from a worker thread, so the toast must go through the UI thread
			final String message = e.getMessage();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(ImageViewActivity.this, message, Toast.LENGTH_SHORT).show();
				}
			});
		} finally {
			// Stream and zip file are closed separately so a failure closing one still closes the
			// other; close errors are ignored.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
				}
			}
		}

		return bitmap;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Delete a picture
		case R.id.buttonDeletePic:
			// The caller receives 100 as the result code, while the close button leaves the
			// default canceled result.
			setResult(100);
			finish();
			break;
		case R.id.buttonClose:
			finish();
			break;
		}
	}
}
