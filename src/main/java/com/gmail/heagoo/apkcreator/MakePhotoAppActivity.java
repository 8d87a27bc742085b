/*
 * Collects picture groups, a cover image, an icon, an app name and grid settings, then builds a
 * picture-viewer APK from them. Pictures come from the gallery or from a recursive folder search.
 * Their paths go into picturePaths, and their thumbnails go into the matching group's layout, with
 * view IDs that encode the group and the position. clickedGroupIdx, set when a group's plus or
 * folder button is tapped, decides which group later results land in. createPictureApk turns the
 * lists into asset names and an overview text, then starts MakingThread. The ApkMakingInterface
 * callbacks then supply the files to replace and add.
 */
package com.gmail.heagoo.apkcreator;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.gmail.heagoo.apkcreator.ProcessingDialog.ProcessingInterface;
import com.gmail.heagoo.apkcreator.folderutil.FileSelectDialog;
import com.gmail.heagoo.apkcreator.folderutil.FileSelectInterface;
import com.gmail.heagoo.apkcreator.folderutil.FolderSelectDialog;
import com.gmail.heagoo.apkcreator.folderutil.FolderSelectInterface;
import com.gmail.heagoo.apkcreator.types.ApkMakingInterface;
import com.gmail.heagoo.apkcreator.utils.CheckUtil;
import com.gmail.heagoo.apkcreator.utils.Display;
import com.gmail.heagoo.apkcreator.utils.ImageTools;
import com.gmail.heagoo.apkcreator.utils.ManifestModifier;
import com.gmail.heagoo.apkcreator.utils.ActivityUtil;
import com.gmail.heagoo.common.RefInvoke;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;

/**
 * Acts as the listener for its own buttons, thumbnails and touch feedback, and as the callback
 * target for the file, folder and processing dialogs.
 */
public class MakePhotoAppActivity extends Activity implements OnClickListener,
		ApkMakingInterface, FileSelectInterface, OnTouchListener, FolderSelectInterface, ProcessingInterface {

	/**
	 * Preference keys that carry the last used app name, column count and image height between
	 * sessions.
	 */
	private final String KEY_APP_NAME = "picture_app_name";
	private final String KEY_COLUMNS = "column_num";
	private final String KEY_IMAGE_HEIGHT = "image_height";
	/**
	 * Base for thumbnail view IDs: PIC_BASE_ID + group * 1000 + position, so group 2, picture 5
	 * gets 12005. It stays clear of the 0..2047 range used by the plus and folder buttons.
	 */
	private final int PIC_BASE_ID = 10000;
	
	private Spinner spinner;
	private LinearLayout contentLayout;
	/**
	 * Created by reflection and left null if that fails; it is only handed on to MakingDialog.
	 */
	private Object adManager;
	/**
	 * groupNameEdits and picLayouts grow together in addPicGroupView, so the same index names the
	 * same group in both.
	 */
	private List<EditText> groupNameEdits = new ArrayList<EditText>();
	private List<LinearLayout> picLayouts = new ArrayList<LinearLayout>();
	/**
	 * Indexed by group, but filled lazily by addNewImage, so it can be shorter than picLayouts
	 * when later groups have no pictures yet.
	 */
	private List<List<String>> picturePaths = new ArrayList<List<String>>();
	private EditText appNameEt;
	private ImageView iconImage;
	private ImageView coverImage;
	private String coverImagePath;
	private int screenWidth;
	private Map<String, String> addedAssetFiles = null;
	private String workingDirPath;
	private StringBuffer overviewStr = null;
	private String inputedAppName;
	private String apkIconPath;
	private int clickedGroupIdx = -1; // Current Clicked group
	/**
	 * Cached after first use, so every asset name generated by this activity instance starts with
	 * the same prefix.
	 */
	private String randStr;
	private String searchFolderPath;
	private List<String> foundPictures = new ArrayList<String>();
	private Map<String, Bitmap> decodedPictures = new HashMap<String, Bitmap>();
	private EditText heightEt;
	private int imageHeight;
	private int columnNum;
	/**
	 * Thumbnail ID passed to ImageViewActivity; onActivityResult decodes it again to find which
	 * picture to delete.
	 */
	private int viewingPictureId;
	
	private final static int CHOOSE_PICTURE = 1;
	private final static int SELECT_COVER_IMAGE = 2;
	private final static int MAX_PICTURE_NUM = 40;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature must run before setContentView, which is why it precedes the layout call.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_picapk_guide);
		initView();
		
		// Init InterestAdManager object by reflection.
		try {
			// Reflection failure leaves adManager null; nothing else depends on this object here.
			adManager = RefInvoke.createInstance("com.gmail.heagoo.apkcreator.free.InterestAdManager",
							new Class<?>[]{ Context.class }, new Object[]{ this });
		} catch (Exception e) {
			// Failed to create target object
		}
	}

	private void initView() {
		// Must be set before addPicGroupView, which sizes the buttons as screenWidth / 8.
		screenWidth = Display.getWidth(this);
		contentLayout = (LinearLayout) findViewById(R.id.content_layout);
		addPicGroupView(0);
		appNameEt = (EditText) findViewById(R.id.target_app_name);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String lastName = sp.getString(KEY_APP_NAME, "My Pictures");
		appNameEt.setText(lastName);
		
		spinner = (Spinner) findViewById(R.id.spinner_image_columns);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, new String[] { "1", "2",
						"3", "4", "5", "6", "7", "8" });
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// These locals only prime the widgets; the fields columnNum and imageHeight are assigned
		// in createPictureApk.
		int columnNum = sp.getInt(KEY_COLUMNS, 3);
		// Clamped to 1..8 to match the spinner's eight items, so the stored value 3 selects
		// position 2.
		if (columnNum < 1) {
			columnNum = 1;
		}
		if (columnNum > 8) {
			columnNum = 8;
		}
		spinner.setSelection(columnNum - 1);
		
		heightEt = (EditText) findViewById(R.id.et_image_height);
		int imageHeight = sp.getInt(KEY_IMAGE_HEIGHT, 120);
		// The saved height is raised to at least 40, the same floor createPictureApk enforces.
		if (imageHeight < 40) {
			imageHeight = 40;
		}
		heightEt.setText("" + imageHeight);

		Button addGroupBtn = (Button) findViewById(R.id.buttonAddPicGroup);
		addGroupBtn.setOnClickListener(this);

		Button createApkBtn = (Button) findViewById(R.id.buttonCreateApk);
		createApkBtn.setOnClickListener(this);
		
		iconImage = (ImageView) findViewById(R.id.target_app_icon);
		iconImage.setOnClickListener(this);
		
		coverImage = (ImageView) findViewById(R.id.iv_cover_image);
		coverImage.setOnClickListener(this);
	}

	@SuppressLint("InflateParams")
	private void addPicGroupView(int index) {
		View view = LayoutInflater.from(this).inflate(
				R.layout.item_group_pic, null);

		// Set group label
		TextView groupLabel = (TextView) view.findViewById(R.id.group_label);
		groupLabel.setText("Picture Group " + (index + 1));

		// Layout holding the pictures and the buttons
		LinearLayout picListLayout = (LinearLayout) view.findViewById(R.id.picture_list_layout);
		
		// Set group name edit text
		EditText nameEdit = (EditText)view.findViewById(R.id.editGroupName);
		nameEdit.setText("Group " + (index + 1));
		
		groupNameEdits.add(nameEdit);
		picLayouts.add(picListLayout);
		
		// Add the plus button
		ImageView plusImage = new ImageView(this);
		// The plus button's ID is the bare group index, which onClick and onTouch read back as the
		// range 0..1023.
		plusImage.setId(index);
		plusImage.setImageResource(R.drawable.plus);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(screenWidth / 8, screenWidth / 8);
		layoutParams.setMargins(2, 4, 2, 2);
		plusImage.setLayoutParams(layoutParams);
		plusImage.setScaleType(ScaleType.FIT_CENTER);
		plusImage.setOnClickListener(this);
		plusImage.setOnTouchListener(this);
		picListLayout.addView(plusImage);

		// Add folder button
		ImageView floderImage = new ImageView(this);
		// The folder button is offset by 1024, so group 0's folder button is 1024 and maps back to
		// group 0.
		floderImage.setId(index + 1024);
		floderImage.setImageResource(R.drawable.folder_image);
		LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(screenWidth / 8, screenWidth / 8);
		layoutParams1.setMargins(2, 4, 2, 2);
		floderImage.setLayoutParams(layoutParams1);
		floderImage.setScaleType(ScaleType.FIT_CENTER);
		floderImage.setOnClickListener(this);
		floderImage.setOnTouchListener(this);
		picListLayout.addView(floderImage);
		
		contentLayout.addView(view);
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		// Fixed resource IDs are tested before the numeric ranges, so a resource ID is never taken
		// for a group or thumbnail ID.
		if (viewId == R.id.buttonAddPicGroup) {
			addPicGroupView(picLayouts.size());
		} else if (viewId == R.id.buttonCreateApk) {
			createPictureApk();
		} else if (viewId == R.id.target_app_icon) {
			selectApkIcon();
		} else if (viewId == R.id.iv_cover_image) {
			selectCoverImage();
		} else if (viewId >= 0 && viewId < 1024) {
			// The group index is stored before the picker opens, because the result arrives later
			// through a separate callback.
			clickedGroupIdx = viewId;
			if (!pictureNumExceeded()) {
				selectPicture();
			}
		} else if (viewId >= 1024 && viewId < 2048) {
			clickedGroupIdx = viewId - 1024;
			if (!pictureNumExceeded()) {
				selectFolder();
			}
		} else if (viewId >= PIC_BASE_ID) {
			viewPicture(viewId);
		}
	}

	private void viewPicture(int id) {
		try {
			// Decodes the ID scheme from showBitmap: 12005 gives position 5 in group 2. A bad ID
			// throws and is swallowed by the catch.
			int index = (id - PIC_BASE_ID) % 1000;
			int groupIdx = (id - PIC_BASE_ID) / 1000;
			List<String> picList = picturePaths.get(groupIdx);
			String path = picList.get(index);
			if (path != null) {
				viewingPictureId = id;
				Intent intent = new Intent(this, ImageViewActivity.class);
				ActivityUtil.attachParam(intent, "imageFilePath", path);
				// Request code 100 is not checked on return; onActivityResult instead treats a
				// result code of 100 as a delete request.
				startActivityForResult(intent, 100);
			}
		} catch (Exception e) {
			
		}
	}

	private boolean pictureNumExceeded() {
		// A group with no list yet has no pictures, so only groups already in picturePaths can
		// exceed the limit of 40.
		if (clickedGroupIdx < picturePaths.size()) {
			List<String> pictures = picturePaths.get(clickedGroupIdx);
			if (pictures.size() >= MAX_PICTURE_NUM) {
				Toast.makeText(this, "Too many pictures in this group!", Toast.LENGTH_SHORT)
					 .show();
				return true;
			}
		}
		return false;
	}
	
	private void selectFolder() {
		FolderSelectDialog fsdf = new FolderSelectDialog(this, "Select a folder to search pictures", this);
		fsdf.show();
	}
	
	protected void selectApkIcon() {
		FileSelectDialog fsd = new FileSelectDialog(this, "Please select a png file", this);
		fsd.show();
	}

	protected void selectCoverImage() {
		Intent openAlbumIntent = new Intent(Intent.ACTION_GET_CONTENT);
		openAlbumIntent.setDataAndType(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(openAlbumIntent, SELECT_COVER_IMAGE);
	}

	// Add new image to picture groups
	@SuppressWarnings("deprecation")
	private void addNewImage(Uri originalUri) {
		String path = getRealPathFromURI(originalUri);
		Bitmap displayBitmap = null;
		// Convert original picture to bitmap, and recycle it.
		try {
			ContentResolver resolver = getContentResolver();
			Bitmap photo = MediaStore.Images.Media.getBitmap(resolver,
					originalUri);
			if (photo != null) {
				displayBitmap = ImageTools.zoomBitmap(photo, screenWidth / 8, screenWidth / 8);
				photo.recycle();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (displayBitmap != null && path != null) {
			addNewImage(path, displayBitmap);
		}
	}
	
	@SuppressWarnings("deprecation")
	private void setCoverImage(Uri uri) {
		String path = getRealPathFromURI(uri);
		Bitmap displayBitmap = null;
		// Convert original picture to bitmap, and recycle it.
		try {
			ContentResolver resolver = getContentResolver();
			Bitmap photo = MediaStore.Images.Media.getBitmap(resolver,
					uri);
			if (photo != null) {
				// The cover preview is scaled to half the screen width, four times the thumbnail
				// size.
				displayBitmap = ImageTools.zoomBitmap(photo, screenWidth / 2, screenWidth / 2);
				photo.recycle();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The path is recorded only when a thumbnail could be decoded and the URI gave a file, so
		// coverImagePath always refers to an image that was displayed.
		if (displayBitmap != null && path != null) {
			coverImagePath = path;
			coverImage.setImageBitmap(displayBitmap);
		}
	}

	/**
	 * Decodes a file and returns a screenWidth / 8 thumbnail, or null if BitmapFactory cannot
	 * decode it. It runs inside process for each found file.
	 */
	private Bitmap getSmallBitmapByPath(String path) {
		// Convert image file path to bitmap, and recycle it.
		Bitmap displayBitmap = null;
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap != null) {
			displayBitmap = ImageTools.zoomBitmap(bitmap, screenWidth / 8, screenWidth / 8);
			bitmap.recycle();
		}
		return displayBitmap;
	}

	private void addNewImage(String path, Bitmap displayBitmap) {
		if (displayBitmap != null && clickedGroupIdx >= 0) {
			// Pads picturePaths with empty lists up to the clicked group. If group 3 is clicked
			// while only group 0 has a list, groups 1 to 3 are added.
			if (clickedGroupIdx >= picturePaths.size()) {
				for (int i=picturePaths.size(); i <= clickedGroupIdx; i++) {
					picturePaths.add(new ArrayList<String>());
				}
			}
			// Add to picture path list, and show the bitmap
			List<String> pictures = picturePaths.get(clickedGroupIdx);
			pictures.add(path);
			// The new picture is last in the list, so its index is also the child slot just before
			// the plus and folder buttons.
			showBitmap(displayBitmap, pictures.size() - 1);
		}
	}

	private void showBitmap(Bitmap displayBitmap, int index) {
		LinearLayout layout = picLayouts.get(clickedGroupIdx);
		if (layout != null) {
			ImageView image = new ImageView(this);
			image.setImageBitmap(displayBitmap);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(screenWidth / 8, screenWidth / 8);
			layoutParams.setMargins(2, 4, 2, 2);
			image.setLayoutParams(layoutParams);
			image.setScaleType(ScaleType.CENTER_CROP);
			// Inserting at the list index keeps the plus and folder buttons as the final two
			// children.
			layout.addView(image, index);
			// scroll to right
			HorizontalScrollView hsv = (HorizontalScrollView)layout.getParent();
			hsv.scrollTo(layout.getWidth() + screenWidth / 8, 0);
			// The ID is assigned after insertion using the same formula deletePicture uses when it
			// renumbers.
			image.setId(clickedGroupIdx * 1000 + PIC_BASE_ID + index);
			image.setOnClickListener(this);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful picks are handled; a cancelled picker returns a different code and is
		// ignored.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case CHOOSE_PICTURE:
				Uri originalUri = data.getData(); // 获得图片的uri
				addNewImage(originalUri);
				break;
			case SELECT_COVER_IMAGE:
				Uri uri = data.getData();
				setCoverImage(uri);
				break;
			}
		} else if (resultCode == 100) {
			// ImageViewActivity returns 100 to ask for removal of the picture last opened by
			// viewPicture.
			int index = (viewingPictureId - PIC_BASE_ID) % 1000;
			int groupIdx = (viewingPictureId - PIC_BASE_ID) / 1000;
			deletePicture(groupIdx, index);
		}
	}

	/**
	 * Removes the path and the thumbnail at the same index, then renumbers the remaining
	 * thumbnails. Without the renumbering, deleting picture 1 of 3 in group 0 would leave the IDs
	 * 10000 and 10002, and the second thumbnail would point past the list.
	 */
	private void deletePicture(int groupIdx, int index) {
		// Delete from the list
		List<String> picList = null;
		if (groupIdx < picturePaths.size()) {
			picList = picturePaths.get(groupIdx);
		}
		if (picList != null && index < picList.size()) {
			picList.remove(index);
		}

		// Delete from the view
		LinearLayout layout = null;
		if (groupIdx < picLayouts.size()) {
			layout = picLayouts.get(groupIdx);
		}
		if (layout != null) {
			layout.removeViewAt(index);

			// Re-set IDs of the pictures (the last two children are the plus and folder buttons)
			for (int i=0; i<layout.getChildCount() - 2; i++) {
				View v = layout.getChildAt(i);
				v.setId(groupIdx * 1000 + PIC_BASE_ID + i);
			}
		}
	}

	/**
	 * Returns the DATA column of the first row for the given content URI, or null when the URI
	 * has no such column, as with a documents app.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
		if (column_index < 0) return null;
		// Reads the first row only; the query is for a single content item.
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	private void selectPicture() {
		Intent openAlbumIntent = new Intent(Intent.ACTION_GET_CONTENT);
		openAlbumIntent.setDataAndType(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(openAlbumIntent, CHOOSE_PICTURE);
	}

	/**
	 * Offers two items; only index 1 ("Choose Existing") starts the gallery picker with
	 * CHOOSE_PICTURE, whose result reaches addNewImage through onActivityResult.
	 */
	public void showPicturePicker(Context context, final boolean isCrop) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Picture Source");
		builder.setNegativeButton("Cancel", null);
		builder.setItems(new String[] { "Take Photo", "Choose Existing" },
				new DialogInterface.OnClickListener() {
					int REQUEST_CODE;

					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 1:
							Intent openAlbumIntent = new Intent(
									Intent.ACTION_GET_CONTENT);
							REQUEST_CODE = CHOOSE_PICTURE;
							openAlbumIntent.setDataAndType(
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									"image/*");
							startActivityForResult(openAlbumIntent,
									REQUEST_CODE);
							break;
						}
					}
				});
		builder.create().show();
	}

	/**
	 * Starts the system crop action with a 1:1 aspect, a fixed output size and the bitmap returned
	 * in the result, delivered under the caller's request code.
	 */
	public void cropImage(Uri uri, int outputX, int outputY, int requestCode) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("outputFormat", "JPEG");
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, requestCode);
	}

	private String getRandomString() {
		// generate a random string, no more than 676 possibilities
		if (randStr == null) {
			// if not initialized
			Random r = new Random(System.currentTimeMillis());
			// Each part is an int from 97 to 122 appended as decimal text, so draws of 7 and 0
			// give "10497".
			randStr = "" + (r.nextInt(26) + 97) + (r.nextInt(26) + 97);
		}
		return randStr;
	}

	/**
	 * Builds an asset name from the shared prefix, three letters in base 26 from the index, and
	 * the original extension. Index 700 gives 700 / 676 = 1 and remainder 24, which is 0 and 24,
	 * so "bay" plus ".jpg".
	 */
	private String generateFileName(int index, String picPath) {
		String ending = "";
		int position = picPath.lastIndexOf('.');
		if (position != -1) {
			ending = picPath.substring(position);
		}

		int bit0 = index / (26 * 26);
		index = index % (26 * 26);
		int bit1 = index / 26;
		int bit2 = index % 26;

		StringBuffer sb = new StringBuffer();
		sb.append(getRandomString());
		sb.append((char) (bit0 + 97));
		sb.append((char) (bit1 + 97));
		sb.append((char) (bit2 + 97));
		sb.append(ending);
		return sb.toString();
	}

	protected void createPictureApk() {
		// Both outputs are rebuilt on each press, so pictures deleted since the last attempt drop
		// out of the package.
		addedAssetFiles = new HashMap<String, String>();
		overviewStr = new StringBuffer();
		
		if (coverImagePath != null) {
			addedAssetFiles.put("assets/_bg.jpg", coverImagePath);
			// The overview opens with a cover section naming _bg.jpg when a cover was chosen, or
			// bg.jpg when none was.
			overviewStr.append("__XYZCOVER:\n_bg.jpg\n");
		} else {
			overviewStr.append("__XYZCOVER:\nbg.jpg\n");
		}

		int totalPic = 0;
		for (int i = 0; i < picturePaths.size(); i++) {
			List<String> pics = picturePaths.get(i);
			// groupNameEdits is indexed by group like picturePaths, and picturePaths never
			// outgrows it because groups only appear through addPicGroupView.
			String groupName = groupNameEdits.get(i).getText().toString();
			if (groupName.equals("")) {
				groupName = "Group " + (i+1);
			}
			// Empty groups are left out of the overview entirely. A group named Trips with two
			// pictures adds "Trips:" followed by two generated asset names, one per line.
			if (!pics.isEmpty()) {
				overviewStr.append(groupName + ":\n");
				for (String picPath : pics) {
					// totalPic runs across all groups, so asset names stay unique within one
					// build.
					String assetName = generateFileName(totalPic++, picPath);
					addedAssetFiles.put("assets/" + assetName, picPath);
					overviewStr.append(assetName + "\n");
				}
			}
		}

		if (totalPic == 0) {
			Toast.makeText(this, "No picture selected!", Toast.LENGTH_SHORT).show();
		} else {
			inputedAppName = appNameEt.getText().toString();
			if (inputedAppName == null || inputedAppName.trim().equals("")) {
				Toast.makeText(this, "App Name can not be empty!",
						Toast.LENGTH_SHORT).show();
			} else {
				
				// Record the image height
				String strHeight = heightEt.getText().toString();
				try {
					// A non-numeric entry keeps the previous field value, which is 0 on the first
					// build and then falls to the minimum below.
					this.imageHeight = Integer.valueOf(strHeight);
				} catch (Exception e) {
					
				}
				if (imageHeight < 40) {
					// height is too small
					Toast.makeText(this, "Image height is too small, use 40 instead.", Toast.LENGTH_SHORT).show();
					imageHeight = 40;
					heightEt.setText("" + imageHeight);
				}
				
				// Record how many columns the picture grid should be
				int selectedIndex = spinner.getSelectedItemPosition();
				// Spinner positions are zero-based, so position 2 means three columns.
				columnNum = selectedIndex + 1;
				
				// Store the input name to preference
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString(KEY_APP_NAME, inputedAppName);
				editor.putInt(KEY_COLUMNS, columnNum);
				editor.putInt(KEY_IMAGE_HEIGHT, imageHeight);
				// The settings are saved before the build starts, so they persist even if
				// packaging fails.
				editor.commit();
				
				// Start background thread
				MakingThread thread = new MakingThread(this, this);
				// The fields set above (inputedAppName, imageHeight, columnNum, addedAssetFiles,
				// overviewStr) are what generateReplaces and generateAssetFiles read.
				thread.start();

				MakingDialog dlg = new MakingDialog(this, thread, adManager);
				dlg.show();
			}
		}

	}
	
	@Override
	public String getSourceAssetFile() {
		return "picture.tpl";
	}
	
	@Override
	public String getTargetApkName() {
		return "Pictures.apk";
	}
	
	@Override
	public Map<String, String> generateReplaces() {
		Map<String, String> replaces = new HashMap<String, String>();
		
		// Get working directory
		File dir = Environment.getExternalStorageDirectory();
		String path = dir.getAbsolutePath();
		workingDirPath = path + "/" + "ApkCreator";
		File dirFile = new File(workingDirPath);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		
		// Apk icon
		if (apkIconPath != null) {
			replaces.put("res/drawable-hdpi/ic_launcher.png", apkIconPath);
		}
		
		// Modify AndroidManifest.xml file
		try {
			String manifestPath = workingDirPath + "/" + "AndroidManifest.xml";
			InputStream input = getAssets().open("AndroidManifest.2");
			ManifestModifier m = new ManifestModifier(input, manifestPath);
			// The template manifest's package string is replaced with the package name chosen in
			// settings.
			m.renameString("com.gmail.heagoo.pv", SettingActivity.getPicPackagePath(this));
			replaces.put("AndroidManifest.xml", manifestPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Prepare resources.arsc
		try {
			String resFilePath = workingDirPath + "/resources.arsc";
			FileOutputStream fos = new FileOutputStream(resFilePath);
			InputStream input = getAssets().open("picture.res");
			// The resource table is rebuilt from the picture.res asset with the user's app name
			// written in.
			MakeGiftAppActivity.prepareResourceFile(input, fos, inputedAppName, 0x5a62);
			replaces.put("resources.arsc", resFilePath);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Overview file
		try {
			String overallFile = workingDirPath + "/overall.txt";
			FileOutputStream fos = new FileOutputStream(overallFile);
			// getBytes uses the platform default charset, so non-ASCII group names are encoded
			// that way.
			fos.write(overviewStr.toString().getBytes());
			fos.close();
			replaces.put("assets/overall.txt", overallFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Grid.txt
		try {
			String overallFile = workingDirPath + "/grid.txt";
			FileOutputStream fos = new FileOutputStream(overallFile);
			// With three columns and height 120 this writes "Columns=3\nHeight=120".
			String content = "Columns=" + columnNum + "\nHeight=" + imageHeight;
			fos.write(content.getBytes());
			fos.close();
			replaces.put("assets/grid.txt", overallFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return replaces;
	}
	
	@Override
	public Map<String, String> generateAssetFiles() {
		if (CheckUtil.isProVersion(this)) {
			try {
				String proFile = workingDirPath + "/pro";
				FileOutputStream fos = new FileOutputStream(proFile);
				fos.write("1".getBytes());
				fos.close();
				addedAssetFiles.put("assets/pro", proFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return addedAssetFiles;
	}

	@Override
	public void onFinish(boolean result) {
	}

	@Override
	public boolean isTargetFile(String fileName) {
		// Filters the file dialog so only names ending in .png can be chosen as the icon.
		return fileName.endsWith(".png");
	}

	@Override
	public void fileSeclected(String filePath) {
		apkIconPath = filePath;
		// The icon preview decodes the full file without scaling; apkIconPath is what
		// generateReplaces uses.
		Bitmap bm = BitmapFactory.decodeFile(filePath);
		iconImage.setImageBitmap(bm);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int id = v.getId();
		if (id >= 0 && id < 1024) {
			int action = event.getAction();
			if (action == MotionEvent.ACTION_DOWN) {
				((ImageView)v).setImageResource(R.drawable.plus_grey);
			} else if ((action & MotionEvent.ACTION_UP) != 0 || (action & MotionEvent.ACTION_OUTSIDE) != 0) {
				((ImageView)v).setImageResource(R.drawable.plus);
			} 
		} else if (id >= 1024 && id < 2048) {
			int action = event.getAction();
			if (action == MotionEvent.ACTION_DOWN) {
				((ImageView)v).setImageResource(R.drawable.folder_image_grey);
			} else if ((action & MotionEvent.ACTION_UP) != 0 || (action & MotionEvent.ACTION_OUTSIDE) != 0) {
				((ImageView)v).setImageResource(R.drawable.folder_image);
			} 
		}
		return false;
	}

	@Override
	public void folderSeclected(String folderPath) {
		// Results from an earlier search are cleared before ProcessingDialog runs process and
		// afterProcess through this activity.
		foundPictures.clear();
		decodedPictures.clear();
		searchFolderPath = folderPath;
		new ProcessingDialog(this, this).show();
	}
	
	private void searchJpgInFolder(File folder) {
		// Stops descending once the cap is passed; the inner check keeps the list at no more than
		// 40 entries.
		if (foundPictures.size() > MAX_PICTURE_NUM) {
			return;
		}
		
		File[] files = folder.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isFile()) {
					String name = f.getName();
					// The match is case-sensitive, so names ending in ".JPG" are not collected.
					if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
						if (foundPictures.size() < MAX_PICTURE_NUM) {
							foundPictures.add(f.getAbsolutePath());
						}
					}				
				} else {
					searchJpgInFolder(f);
				}
			}
		}
	}

	@Override
	public void process() throws Exception {
		// Does the file system walk and the decoding of every thumbnail. Files that fail to decode
		// are dropped, so decodedPictures can be smaller than foundPictures.
		searchJpgInFolder(new File(searchFolderPath));
		for (String filePath : foundPictures) {
			Bitmap bitmap = getSmallBitmapByPath(filePath);
			if (bitmap != null) {
				decodedPictures.put(filePath, bitmap);
			}
		}
	}

	@Override
	public void afterProcess() {
		// Reaching 40 decoded pictures triggers the "first 40" message; smaller non-empty counts
		// report their number.
		if (decodedPictures.size() >= MAX_PICTURE_NUM) {
			Toast.makeText(this, "First 40 pictures are selected.", Toast.LENGTH_LONG).show();
		} else if (!decodedPictures.isEmpty()){
			Toast.makeText(this, decodedPictures.size() + " pictures are selected.", Toast.LENGTH_LONG).show();
		}
		// decodedPictures is a HashMap, so pictures are added in hash order rather than folder
		// order, all into the group whose folder button was tapped.
		for (Entry<String, Bitmap> entry : decodedPictures.entrySet()) {
			addNewImage(entry.getKey(), entry.getValue());
		}
	}

}
