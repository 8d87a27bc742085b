/*
 * Runs a three-page wizard that gathers choices for a gift app: its name and icon, a background
 * image, three pictures, a greeting text and background music. Then it starts a MakingThread with
 * this activity as its ApkMakingInterface. Click listeners and onActivityResult store each choice
 * in fields, and collectInputInfo reads the text boxes when Finish is pressed. generateReplaces
 * then writes the chosen files into an ApkCreator folder on external storage and maps template
 * entry paths to those files. onSaveInstanceState keeps the page, the background choice and the
 * pictures, and onCreate restores them before init so the views show them again.
 */
package com.gmail.heagoo.apkcreator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.gmail.heagoo.apkcreator.types.ApkMakingInterface;
import com.gmail.heagoo.apkcreator.utils.Display;
import com.gmail.heagoo.apkcreator.utils.IOUtils;
import com.gmail.heagoo.apkcreator.utils.ImageTools;
import com.gmail.heagoo.apkcreator.utils.ManifestModifier;
import com.gmail.heagoo.apkcreator.utils.UTF8Writer;
import com.gmail.heagoo.common.ImageZoomer;
import com.gmail.heagoo.common.RefInvoke;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MakeGiftAppActivity extends Activity implements ApkMakingInterface
{
	/**
	 * TAKE_PICTURE and CHOOSE_PICTURE equal the item positions 0 and 1 in showPicturePicker's
	 * list; CROP and CROP_PICTURE are the request codes that list and cropImage start activities
	 * with.
	 */
	private static final int TAKE_PICTURE = 0;
	private static final int CHOOSE_PICTURE = 1;
	private static final int CROP = 2;
	private static final int CROP_PICTURE = 3; // 相机剪切

	/**
	 * These codes lie outside 0..3, so onActivityResult can route them before it reaches the photo
	 * switch.
	 */
	private static final int SELECT_AUDIO = 100;
	private static final int SELECT_IMAGE = 200;
	
	/**
	 * Pages 1 to 3 are shown; updatePage treats 0 as close and 4 as start making, and neither is
	 * stored here.
	 */
	private int curPage = 1;
	private Button nextButton, preButton;
	private LinearLayout layout1, layout2, layout3;
	
	/**
	 * A gallery position indexes this array, and generateReplaces decodes iconIds[selectedIconIdx]
	 * as the new launcher icon.
	 */
	int[] iconIds = {R.drawable.gift1,R.drawable.gift2,R.drawable.gift3,R.drawable.gift4,
			R.drawable.gift5,R.drawable.gift6,R.drawable.gift7,R.drawable.gift8};
	private Gallery mGallery;
	
	int selectedIconIdx = 0;
	
	/**
	 * Parallel to bgImageIds: index i is the layout of background choice i, and index 4
	 * (CUSTOM_BG_IDX) is the user's own picture.
	 */
	int[] bgItemIds = {
			R.id.bg_picture4,
			R.id.bg_picture1, R.id.bg_picture2,
			R.id.bg_picture3,
			R.id.bg_picture_customize
		};
	
	/**
	 * -1 marks the custom slot, whose image comes from customImageFile rather than a resource.
	 */
	int[] bgImageIds = {
			R.drawable.bg_picture4,
			R.drawable.bg_picture1, R.drawable.bg_picture2,
			R.drawable.bg_picture3,
			-1
		};
	
	/**
	 * The three lists below are filled in bgItemIds order in initStep2, so selectedBgIdx indexes
	 * each of them directly.
	 */
	private List<LinearLayout> bgImageLayouts = new ArrayList<LinearLayout>();
	private List<ImageView> bgImages = new ArrayList<ImageView>();
	private List<ImageView> radioImages = new ArrayList<ImageView>();
	
	private int selectedBgIdx = 0;
	/**
	 * When the custom picker returns nothing and no custom file was ever chosen, bgImageSelected
	 * falls back to this index.
	 */
	private int lastSelectedBgIdx = 0;
	private final int CUSTOM_BG_IDX = 4;
	private String customImageFile = null;
	
	private Object adManager;
	private boolean bWithBallon = false;
	
	/**
	 * View id of the picture slot last tapped; setNewImage writes only to this slot, and 0 means
	 * no slot was tapped.
	 */
	private int clickedImageId = 0;
	
	private int[] imageViewIds = {
			R.id.imageView1, R.id.imageView2, R.id.imageView3
	};
	/**
	 * Default pictures, parallel to imageViewIds; generateReplaces uses one wherever the matching
	 * slot has no user bitmap.
	 */
	private int[] imageIds = {
			R.drawable.gift_pic1,
			R.drawable.gift_pic2,
			R.drawable.gift_pic3
	};
	/**
	 * User pictures keyed by ImageView id; a missing key means that slot keeps its default
	 * picture.
	 */
	private SparseArray<Bitmap> imageViewId2Bitmap = new SparseArray<Bitmap>();
	
	private String inputedAppName;
	private String greetingText;
	private RadioGroup bgMusicGroup;
	private String bgMusicPath;
	/**
	 * 0 keeps the template's own music, 1 and 2 pick bundled assets, and 3 uses bgMusicPath.
	 */
	private int bgMusicIndex = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// requestFeature has to come before setContentView, or the window rejects it.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);		
        setContentView(R.layout.activity_guide);
                
        // 从保存数据中恢复数据
        if ( savedInstanceState != null ) {
        	// 页码
        	curPage = savedInstanceState.getInt("curPage");
        	// 背景图片
        	selectedBgIdx = savedInstanceState.getInt("selectedBgIdx");
        	customImageFile = savedInstanceState.getString("customImageFile");
        	// 图像
        	for ( int i=0; i<imageViewIds.length; ++i) {
        		int id = imageViewIds[i];
				// The key "IMAGE"+id matches the one onSaveInstanceState writes; a slot with no
				// key keeps its default image.
				String file = savedInstanceState.getString("IMAGE"+id);
				if ( file != null ) {
					Bitmap btmap = BitmapFactory.decodeFile(file);
					imageViewId2Bitmap.put(id, btmap);
				}
        	}
        }
        
        init();
        try {
			// Builds an object by reflection, passing this activity as Context; if this fails,
			// adManager stays null and is passed to MakingDialog as null.
			adManager = RefInvoke.createInstance(
					"com.gmail.heagoo.apkcreator.free.InterestAdManager",
					new Class[] { Context.class },
					new Object[] { this });			
		} catch (Exception e) {
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();		
		// Reapplies layout visibility and button texts for curPage, including a page restored in
		// onCreate.
		updatePage(curPage);
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// 页码
		outState.putInt("curPage", curPage);
		
		// 背景图片
    	outState.putInt("selectedBgIdx", selectedBgIdx);
    	outState.putString("customImageFile", customImageFile);
		
		// 图像
        for ( int index = 0; index < imageViewId2Bitmap.size(); ++index ) {
        	int id = imageViewId2Bitmap.keyAt(index);
        	Bitmap bitmap = imageViewId2Bitmap.valueAt(index);
        	if ( bitmap != null ) {
        		// Only the file's path is saved: three pictures would outgrow what Android lets a
        		// saved state hold.
        		String dir = getCacheDir().getPath();
        		// The path is stored only if the save reports success, and it is built from the
        		// same name with a .png suffix.
        		if ( ImageTools.savePhotoToSDCard(bitmap, dir, "IMAGE"+id) )
        			outState.putString("IMAGE"+id, dir+"/IMAGE"+id+".png");
        	}
        }
	}
	
    /**
     * Sets targetSize, which picture scaling and cropping use later, then wires the buttons and
     * the three pages.
     */
    private void init() {
        // 目标尺寸为屏幕较短边的0.625倍
        targetSize = Display.getHeight(this);
        if (targetSize > Display.getWidth(this))
        	targetSize = Display.getWidth(this);
        // For a 1080x1920 screen the shorter side is 1080, so targetSize = (int)(1080 * 0.625) =
        // 675.
        targetSize = (int)(targetSize * 0.625f);
        
        layout1 = (LinearLayout)findViewById(R.id.step1);
        layout2 = (LinearLayout)findViewById(R.id.step2);
        layout3 = (LinearLayout)findViewById(R.id.step3);

        initButtonListener();
        initStep1();
        initStep2();
    	initStep3();
    }
    
    private void initButtonListener()
    {
       nextButton = (Button)findViewById(R.id.buttonNextStep);
       preButton = (Button)findViewById(R.id.buttonPreviousStep);
       
       // Next and Previous only step curPage by one; updatePage decides what each resulting number
       // means.
       nextButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				updatePage(curPage + 1);
			}});
       
       preButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				updatePage(curPage - 1);
			}});
    }
    
    private void initStep1() {
    	// 设置图标的下拉列表
        mGallery = (Gallery)findViewById(R.id.gallery);
        mGallery.setSpacing(8);
        // ImageAdapter declares these exceptions; if one is thrown, the gallery is left without an
        // adapter.
        try {
			mGallery.setAdapter(new ImageAdapter(this));
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
    }
    
    private void initStep2() {
    	for ( int i=0; i<bgItemIds.length; ++i ) {
    		LinearLayout item = (LinearLayout)findViewById(bgItemIds[i]);
    		// The tag carries the slot index, so one listener body can tell which item was tapped.
    		item.setTag(i);
    		bgImageLayouts.add(item);
    		
    		ImageView radioImage = (ImageView)item.findViewById(R.id.RadioImage);    		
    		radioImages.add(radioImage);
    		
    		// Preset slots hide the tip and show their resource; the custom slot shows a thumbnail
    		// only once a file is known.
    		if ( i != CUSTOM_BG_IDX ) {  
    			// 非自定义图片
        		// 隐藏提示文本
        		TextView tv = (TextView)item.findViewById(R.id.select_image_tip);
        		tv.setVisibility(View.GONE);
        		// 设置对应的图片
        		ImageView bgImage = (ImageView)item.findViewById(R.id.BackgroundImage);
        		bgImage.setImageResource(bgImageIds[i]);
        		bgImages.add(bgImage);
        	}
        	else {
        		// 自定义图片
        		ImageView bgImage = (ImageView)item.findViewById(R.id.BackgroundImage);
        		if ( customImageFile == null )
        			bgImage.setVisibility(View.GONE);
        		else {
        			// The thumbnail is requested at 800 by 480, so a large photo is not loaded
        			// into memory at full size.
        			Bitmap bm = new ImageZoomer().getImageThumbnail(customImageFile, 800, 480); 
        			bgImage.setImageBitmap(bm);        			
        		}
        		bgImages.add(bgImage);
        	}
    		
    		// 设置选择监听事件
    		item.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View clickedView) {
					// 取得slot index
					int newSelected = (Integer)clickedView.getTag();
					// lastSelectedBgIdx changes only on a real change, so tapping custom again
					// keeps the earlier fallback choice.
					if ( newSelected != selectedBgIdx ) {
						lastSelectedBgIdx = selectedBgIdx;
					    selectedBgIdx = newSelected;
					}
				
					// 设置为未选中图片
					Resources res = getResources();
					// Every radio and row is cleared first, so updateSelectedBg leaves exactly one
					// marked.
					for ( ImageView view : radioImages ) {
						view.setImageResource(android.R.drawable.radiobutton_off_background);
					}
					// 设置为背景色
					for ( LinearLayout layout: bgImageLayouts ) {
						layout.setBackgroundColor(res.getColor(R.color.white));
					}
					
					// 设置选中的
					updateSelectedBg();
					
					// The picker opens on every tap of the custom slot, even when it is already
					// selected, so the user can replace the image.
					if ( selectedBgIdx == CUSTOM_BG_IDX ) {
						// 如果选择了自定义图片，那么需要弹出图片选择对话框
						selectImageFile();
					}
				}}); 
    	}
    	
    	// 设置为选中的
    	updateSelectedBg();
    }
    
    /**
     * Marks the selectedBgIdx slot with an on radio and a light blue row; the caller must have
     * cleared the others first.
     */
    private void updateSelectedBg() {
    	radioImages.get(selectedBgIdx).setImageResource(android.R.drawable.radiobutton_on_background);
    	bgImageLayouts.get(selectedBgIdx).setBackgroundColor(getResources().getColor(R.color.lightblue));
    }
    
    // 图片选择（供第三步使用）
    private void initStep3() {
    	// Each picture slot opens the photo source dialog and remembers its own id as the target
    	// of the result.
    	for ( int id : imageViewIds ) {
    		ImageView iv = (ImageView)findViewById(id);
    		iv.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View clickedView) {
					clickedImageId = clickedView.getId();
					showPicturePicker(MakeGiftAppActivity.this);
				}});
    		
    		// 恢复图片显示
    		Bitmap bitmap = imageViewId2Bitmap.get(id);
    		if ( bitmap != null )
    			iv.setImageBitmap(bitmap);
    	}
    	
    	// 背景音乐
    	bgMusicGroup = (RadioGroup)findViewById(R.id.radioGroup);
    	// Choosing Custom opens the audio picker and sets index 3 at once; collectInputInfo later
    	// refuses index 3 while bgMusicPath is still null.
    	bgMusicGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				int radioButtonId = group.getCheckedRadioButtonId();
				if ( radioButtonId == R.id.radioBirthday ) {
					bgMusicIndex = 0;
				}
				else if ( radioButtonId == R.id.radioChrismas ) {
					bgMusicIndex = 1;
				}
				else if ( radioButtonId == R.id.radioNewyear ) {
					bgMusicIndex = 2;
				}
				else if ( radioButtonId == R.id.radioCustom ) {
					selectAudioFile();
					bgMusicIndex = 3;
				}
			}});
    }
    
    protected void selectAudioFile() {
        Intent intent = new Intent();  
        intent.setType("audio/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, SELECT_AUDIO);
    }
    
    protected void selectImageFile() {
        Intent intent = new Intent();  
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, SELECT_IMAGE);
    }
    
    /**
     * On success, stores the file path and adds the file name to the Custom label, e.g.
     * "/sdcard/Music/song.mp3" gives "song.mp3"; on cancel or null path, the earlier path stays.
     */
    private void audioSelected(int resultCode, Intent data) {
    	if (resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();            
            String path = getRealPathFromURI(uri);
            if (path == null) return;
            bgMusicPath = path;
            int slashPos = bgMusicPath.lastIndexOf('/');
            RadioButton rBtn = (RadioButton)findViewById(R.id.radioCustom);
            rBtn.setText(getResources().getText(R.string.select_mp3_file) + " ("+bgMusicPath.substring(slashPos+1)+")");
    	}
    }
    
    /**
     * This has three outcomes: a new path replaces the custom image and shows it; no path with an
     * earlier file keeps that file; no path and no earlier file moves the selection back to
     * lastSelectedBgIdx.
     */
    private void bgImageSelected(int resultCode, Intent data) {
    	String path = resultCode == Activity.RESULT_OK ? getRealPathFromURI(data.getData()) : null;
    	if ( path != null ) {
    		customImageFile = path;

    		// 显示图片
    		ImageView iv = bgImages.get(CUSTOM_BG_IDX);
    		Bitmap bm = new ImageZoomer().getImageThumbnail(customImageFile, 800, 480);
    		iv.setImageBitmap(bm);
 			iv.setVisibility(View.VISIBLE);
    	}
    	else if ( customImageFile == null ) {
    		// 用户没有选择图片，而且之前没有选择过图片
    		selectedBgIdx = lastSelectedBgIdx;
    		
    		// 设置为未选中图片
			for ( ImageView view : radioImages ) {
				view.setImageResource(android.R.drawable.radiobutton_off_background);
			}
			// 设置为背景色
			for ( LinearLayout layout: bgImageLayouts ) {
				layout.setBackgroundColor(getResources().getColor(R.color.white));
			}
			updateSelectedBg();
    	}
    }
    
    /**
     * Values 0..3 change the page; 4 lies outside that range, so curPage stays 3 and making
     * starts; other values do nothing.
     */
    private void updatePage(int newPage) {
    	if ( newPage >= 0 && newPage < 4 ) {
    		switch ( newPage ) {
    		case 0: // Close
    			finish();
    			break;
    		case 1:
    			preButton.setText("Close");
    			layout1.setVisibility(View.VISIBLE);
    			layout2.setVisibility(View.GONE);
    			layout3.setVisibility(View.GONE);
    			setHeader(R.string.step1_tip);
    			break;
    		case 2:
    			preButton.setText("Previous");
    			nextButton.setText("Next");
    			layout1.setVisibility(View.GONE);
    			layout2.setVisibility(View.VISIBLE);
    			layout3.setVisibility(View.GONE);
    			setHeader(R.string.step2_tip);
    			break;
    		case 3:
    			nextButton.setText("Finish");
    			layout1.setVisibility(View.GONE);
    			layout2.setVisibility(View.GONE);
    			layout3.setVisibility(View.VISIBLE);
    			setHeader(R.string.step3_tip);
    			break;
    		}
    		curPage = newPage;
    	}
		
    	// 收集输入信息
		if ( newPage == 4 ) {
			// Any exception, including the missing music check in collectInputInfo, is shown as a
			// toast, and no thread is started.
			try {
				collectInputInfo();
				MakingThread thread = new MakingThread(this, this);
				thread.start();
			    MakingDialog dlg = new MakingDialog(this, thread, adManager);
			    dlg.show();
			} catch (Exception e) {
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();			    			    
			}
		}
    }
    
    private void setHeader(int resId) {
    	String str = getResources().getString(resId);
    	TextView tv = (TextView)findViewById(R.id.TitleTextView);
    	tv.setText(str);
    }
    
	/**
	 * Reads the inputs that are not kept in fields live; an empty or blank name becomes "Happy
	 * Birthday".
	 */
	private void collectInputInfo() throws Exception {
		// Get the app name
		EditText et = (EditText)findViewById(R.id.editTitle);
		inputedAppName = et.getText().toString();
		if ( inputedAppName == null || inputedAppName.trim().equals("") )
			inputedAppName = "Happy Birthday";
		
		// Get the selected icon
		selectedIconIdx = mGallery.getSelectedItemPosition();
		
		// Get the greeting text
		EditText et1 = (EditText)findViewById(R.id.editGreetings);
		greetingText = et1.getText().toString();
		
		if ( bgMusicIndex == 3 && bgMusicPath == null )
			throw new Exception("Please select a background music.");
	} 
	
	/**
	 * Keys are entry paths inside the template and values are local files that replace them; a
	 * step that fails leaves out its key.
	 */
	public Map<String, String> generateReplaces()
	{
		Map<String, String> replaces = new HashMap<String, String>();
		
        File dir = Environment.getExternalStorageDirectory();
        String path = dir.getAbsolutePath();
        String workingDirPath = path + "/" + "ApkCreator";
        File dirFile = new File(workingDirPath);
        if (!dirFile.exists()) {
        	dirFile.mkdirs();
        }

        // Icon
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), iconIds[selectedIconIdx]);
		ImageTools.savePhotoToSDCard(bitmap, workingDirPath, "ic_launcher");
		replaces.put("res/drawable-nodpi/ic_launcher.png", workingDirPath+"/ic_launcher.png");
		
		// Resource file
		try {
			String resFilePath = workingDirPath + "/resources.arsc";
			FileOutputStream fos = new FileOutputStream(resFilePath);
			InputStream input = getAssets().open("resources.arsc");
			prepareResourceFile(input, fos, inputedAppName, 929);					
			replaces.put("resources.arsc", resFilePath);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Background image
		if ( selectedBgIdx == CUSTOM_BG_IDX ) {
			if (customImageFile != null) {
				replaces.put("res/drawable-nodpi/gift_bg2.jpg", customImageFile);
			} else
				// Fallback to default image
				selectedBgIdx = 0;
		}
		if (selectedBgIdx != CUSTOM_BG_IDX) {
			int bgResId = bgImageIds[selectedBgIdx];
			Bitmap bgBitmap = BitmapFactory.decodeResource(getResources(), bgResId);
			ImageTools.saveAsJpeg(bgBitmap, workingDirPath, "gift_bg2");
			replaces.put("res/drawable-nodpi/gift_bg2.jpg", workingDirPath
					+ "/gift_bg2.jpg");
		}
		
		// Three pictures
		for ( int i=0; i<imageIds.length; ++i ) {
			int imageViewId = imageViewIds[i];
			Bitmap bitmap1 = imageViewId2Bitmap.get(imageViewId);
			if ( bitmap1 == null )
				bitmap1 = BitmapFactory.decodeResource(getResources(), imageIds[i]);
			String filename = "gift_pic" + (i+1);
			ImageTools.saveAsJpeg(bitmap1, workingDirPath, filename);
			replaces.put("res/drawable-nodpi/"+filename+".jpg", workingDirPath+"/"+filename+".jpg");
		}
		
		// Greeting text
		if ( UTF8Writer.writeFile(workingDirPath+"/greeting", greetingText) ) {
			replaces.put("assets/greeting", workingDirPath+"/greeting");
		}
		
		// Ballon or not
		String controlStr;
		// No code in this class sets bWithBallon, so "0" is written unless it is changed
		// elsewhere.
		if ( bWithBallon ) controlStr = "1";
		else controlStr = "0";		
		if ( UTF8Writer.writeFile(workingDirPath+"/control", controlStr) ) {
			replaces.put("assets/control", workingDirPath+"/control");
		}
		
		// bg music
		if ( bgMusicIndex > 0 && bgMusicIndex < 3 ) {
			String musicName;
			if ( bgMusicIndex == 1 )
				musicName = "Jingle_Bells.mp3";
			else
				musicName = "Happy_New_Year.m4a";
			try {
				String saveFile = workingDirPath+"/bg_music";
				FileOutputStream fos = new FileOutputStream(saveFile);
				InputStream input = getAssets().open(musicName);
				IOUtils.copy(input, fos);
				replaces.put("res/raw/birthday.mp3", saveFile);
				input.close();
				fos.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			} 
		}
		else if ( bgMusicIndex == 3 ) {
			replaces.put("res/raw/birthday.mp3", bgMusicPath);
		}
		
		// 更改包名
		try {
			String manifestPath = workingDirPath+"/AndroidManifest.xml";
			InputStream input = getAssets().open("AndroidManifest.1");
			ManifestModifier m = new ManifestModifier(input, manifestPath);
		    m.renameString("com.gmail.heagoo.giftapp", SettingActivity.getGiftPackagePath(this));
		    replaces.put("AndroidManifest.xml", manifestPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return replaces;
	}

    /**
     * Copies input to fos and overwrites a 64-byte slot at each offset in map order, so the
     * offsets must ascend and lie at least 64 apart. E.g. {100:"A", 300:"B"} copies 100 bytes,
     * writes 64 and skips 64 (position 164), then copies 136, writes 64 (position 364), then
     * copies the rest.
     */
    protected static void prepareResourceFile(InputStream input, 
    		FileOutputStream fos, 
			LinkedHashMap<Integer, String> offsetStrings) 
	throws IOException {
		Iterator<Map.Entry<Integer, String>> it = 
				offsetStrings.entrySet().iterator();
		int position = 0;
		while(it.hasNext()) {
			Map.Entry<Integer, String> entity = it.next();
			int offset = entity.getKey();
			String newVal = entity.getValue();
									
			if ( offset > position ) {
				byte[] buffer = new byte[offset - position];
				input.read(buffer);
				position += offset-position;
				fos.write(buffer);
			}
						
			byte[] nameBytes = new byte[64];
			byte[] encodedName = newVal.getBytes("utf-8");
			// Drops one character at a time until the UTF-8 form fits in 64 bytes, e.g. 30
			// three-byte characters (90 bytes) become 21 (63 bytes); the rest of the slot stays
			// zero.
			while( encodedName.length > nameBytes.length ) {
				newVal = newVal.substring(0, newVal.length()-1);
				encodedName = newVal.getBytes("utf-8");
			}
			System.arraycopy(encodedName, 0, nameBytes, 0, encodedName.length);
			fos.write(nameBytes);
			// The input is skipped by the same 64 bytes that were written, so later bytes keep
			// their places.
			input.skip(nameBytes.length);
			
			position += nameBytes.length;
		}
		byte[] buffer = new byte[1024 * 4];
		while(true) {
			int read = input.read(buffer);
			if ( read<=0 ) break;
			fos.write(buffer, 0, read);
		}
		// Both streams are closed here, so callers must not use them after this returns.
		input.close();
		fos.close();
	}
    
    /**
     * A single-slot form of the method above: the first offset bytes are copied, then 64 bytes
     * hold the UTF-8 name, zero-padded and cut to fit, then the rest is copied. With offset 929
     * the name fills bytes 929..992.
     */
    protected static void prepareResourceFile(InputStream input, 
    		FileOutputStream fos, String newAppName, int offset) throws IOException  {
    	byte[] buffer = new byte[offset];
    	input.read(buffer);
		fos.write(buffer);
    	buffer = new byte[64];
		byte[] encodedName = newAppName.getBytes("utf-8");
		while( encodedName.length > buffer.length ) {
			newAppName = newAppName.substring(0, newAppName.length()-1);
			encodedName = newAppName.getBytes("utf-8");
		}
		System.arraycopy(encodedName, 0, buffer, 0, encodedName.length);
		fos.write(buffer);
		input.skip(buffer.length);
		
		buffer = new byte[1024 * 4];
		while(true) {
			int read = input.read(buffer);
			if ( read<=0 ) break;
			fos.write(buffer, 0, read);
		}
		input.close();
		fos.close();
	}
    
	public void onFinish(boolean result)
	{
	}
			
	/**
	 * Also stores the bitmap, so it is kept by onSaveInstanceState and used by generateReplaces.
	 */
	private void setNewImage(Bitmap bitmap) {
		// 更新图片显示
		if (clickedImageId != 0) {
			ImageView iv = (ImageView)findViewById(clickedImageId);
		    iv.setImageBitmap(bitmap);
		    this.imageViewId2Bitmap.put(clickedImageId, bitmap);
		}			
	}
	
	/**
	 * Set once in init, this is the square edge in pixels that pictures are scaled or cropped to.
	 */
	private int targetSize;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Audio and background codes are handled whatever the result code; the photo codes below
		// act only on RESULT_OK.
		if ( requestCode == SELECT_AUDIO ) {
			audioSelected(resultCode, data);
		}
		else if ( requestCode == SELECT_IMAGE ) {
			bgImageSelected(resultCode, data);
		}
		else {		
			// 结果码为成功时
	        if (resultCode == RESULT_OK) {
			   switch (requestCode) {
			   // Reads the photo.jpg that cropImage asked the crop activity to write.
			   case CROP_PICTURE:             
				   String workingDirPath = getWorkingDirectory();
				   String photoPath = workingDirPath+"/photo.jpg";
				   Bitmap photo = BitmapFactory.decodeFile(photoPath);
				   setNewImage(photo);
				   break;
			   
			   // Scales the chosen picture to a targetSize square, then recycles the full-size
			   // bitmap so it does not stay in memory.
			   case CHOOSE_PICTURE:	                
				   ContentResolver resolver = getContentResolver();
				   Uri originalUri = data.getData(); // 获得图片的uri
	               try {
	            	   Bitmap photo1 = MediaStore.Images.Media.getBitmap(resolver, originalUri); // 显得到bitmap图片
	            	   if(photo1 != null){
	            		   // 缩放图片
	            		   Bitmap smallBitmap = ImageTools.zoomBitmap(photo1, targetSize, targetSize);
	            		   photo1.recycle();//释放大图片内存
	            		   setNewImage(smallBitmap);
	            	   }		
	               } catch (FileNotFoundException e) {
	            	   e.printStackTrace();
	               } catch (IOException e) {
	            	   e.printStackTrace();
	               }
	               break;   	                        		       

	            // Both camera and album results arrive here. The camera is given EXTRA_OUTPUT, so
	            // it may return no data URI; the file name saved under "tempName" then locates the
	            // photo.
	            case CROP:
	            	String filePath;
	            	Uri uri;
	                if (data != null && data.getData() != null) {
	            	    uri = data.getData();
	                    // 得到uri，后面就是将uri转化成file的过程。
	                    filePath = getRealPathFromURI(uri);                    
	                } else {
	                	SharedPreferences sharedPreferences = getSharedPreferences("temp", Context.MODE_PRIVATE);
	            	    String fileName = sharedPreferences.getString("tempName", "");
	            	    File temp = new File(Environment.getExternalStorageDirectory(), fileName);
	            	    uri = Uri.fromFile(temp);	                	
	            	    filePath = temp.getAbsolutePath();
	                }

	                // 查看图片大小
	                BitmapFactory.Options options = new BitmapFactory.Options();
	        		// With inJustDecodeBounds only the size is decoded, so a large photo costs no
	        		// pixel memory here.
	        		options.inJustDecodeBounds = true;
	        		BitmapFactory.decodeFile(filePath, options);
	        		int imageHeight = options.outHeight;
	        		int imageWidth = options.outWidth;
	        		
	        		// If either side exceeds targetSize the crop activity is started, e.g.
	        		// 3000x4000 against 675; otherwise the image is used as it is.
	        		if ( imageWidth > targetSize || imageHeight > targetSize ) {
	    	    	    // 剪切照片
	    	    	    cropImage(uri, targetSize, targetSize);
	        		}
	        		else {	        		
		                try {
							Bitmap photo2 = MediaStore.Images.Media.getBitmap(
									getContentResolver(), uri);
			        	    setNewImage(photo2);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
		                break;
	        		}
	            }
		   }
		}    		
	}
	
	/**
	 * Looks up the file path in the DATA column; it returns null when the provider has no such
	 * column, and callers treat null as no selection.
	 */
	public String getRealPathFromURI(Uri contentUri)
	{
	    String[] proj = { MediaStore.Images.Media.DATA };
	    Cursor cursor = managedQuery(contentUri, proj, null, null, null);
	    int column_index = cursor
	            .getColumnIndex(MediaStore.Images.Media.DATA);
	    // A documents app has no such column
	    if (column_index < 0) return null;
	    cursor.moveToFirst();
	    return cursor.getString(column_index);
	}
	
	/**
	 * Both choices start with request code CROP, so onActivityResult handles camera and album
	 * photos in one branch.
	 */
	public void showPicturePicker(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Photo Source");
        builder.setNegativeButton("Cancel", null);
        builder.setItems(new String[] { "Take Photo", "Choose Existing" },
				new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int which) {
                           switch (which) {
                           case TAKE_PICTURE:
                               Intent openCameraIntent = new Intent(
                                       MediaStore.ACTION_IMAGE_CAPTURE);
                               // The previous temp photo is deleted, and a new name built from the
                               // current time is stored, so the CROP branch can find the photo
                               // even without result data.
                               SharedPreferences sharedPreferences = getSharedPreferences("temp", Context.MODE_PRIVATE);
                               //清空temp
                               ImageTools.deletePhotoAtPathAndName(Environment.getExternalStorageDirectory().getAbsolutePath(),
                            		   sharedPreferences.getString("tempName", ""));
                               String fileName = String.valueOf(System.currentTimeMillis()) + ".jpg";
                               SharedPreferences.Editor editor = sharedPreferences.edit();
                               editor.putString("tempName", fileName);
                               editor.commit();
                               Uri imageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
                            		   fileName));
                               openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                       imageUri);
                               startActivityForResult(openCameraIntent, CROP);
                               break;
                           case CHOOSE_PICTURE:
                               Intent openAlbumIntent = new Intent(
                                       Intent.ACTION_GET_CONTENT);
                               openAlbumIntent.setDataAndType(
                                       MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                               startActivityForResult(openAlbumIntent, CROP);
                               break;
                           }
                       }
                   });
        builder.create().show();
	}
	
	
	/**
	 * return-data is false, so the crop result is written to photo.jpg in the working directory
	 * and read back under CROP_PICTURE.
	 */
	public void cropImage(Uri uri, int outputX, int outputY) {
        // 裁剪图片意图
    	Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("scale", "true");
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY); 
        intent.putExtra("outputFormat", "JPEG");
        intent.putExtra("noFaceDetection", true);      
        intent.putExtra("return-data", false);
        
        // 传出路径
        String workingDirPath = getWorkingDirectory();
        String bgFile=workingDirPath+"/photo.jpg";
        intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(bgFile)));  
        startActivityForResult(intent, CROP_PICTURE);
	}
	
	/**
	 * Builds the same ApkCreator path as generateReplaces and creates the folder if it is missing.
	 */
	private String getWorkingDirectory()
	{
		File dir = Environment.getExternalStorageDirectory();
        String path = dir.getAbsolutePath();
        String workingDirPath = path + "/" + "ApkCreator";
        File dirFile = new File(workingDirPath);
        if (!dirFile.exists()) {
        	dirFile.mkdirs();
        }
        
        return workingDirPath;
	}
	
	/**
	 * Decodes each icon once in the constructor to record its pixel size; getView builds a new
	 * centred ImageView of exactly that size, and getItem returns only the position.
	 */
	private class ImageAdapter extends BaseAdapter {
		private ArrayList<Integer> imgList = new ArrayList<Integer>();
		private ArrayList<Object> imgSizes = new ArrayList<Object>();
		
		private Context mContext;

		public ImageAdapter(Context ctx) 
			throws IllegalArgumentException, IllegalAccessException {
			mContext = ctx;
			
			for (int j = 0; j < iconIds.length; j ++) {
				int id = iconIds[j];
				imgList.add(id);
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(), id);
				int[] size = new int[2];
				size[0] = bitmap.getWidth();
				size[1] = bitmap.getHeight();
				imgSizes.add(size);
			}
		}
		
		public int getCount() {
			return imgList.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView = new ImageView(mContext);
			imageView.setImageResource(imgList.get(position));
			imageView.setScaleType(ImageView.ScaleType.CENTER);
			int[] size = (int[])imgSizes.get(position);
			imageView.setLayoutParams(new Gallery.LayoutParams(size[0], size[1]));
			
			return imageView;
		}
	}

	/**
	 * The making interface takes the template asset name and the output file name from here;
	 * generateAssetFiles returns null.
	 */
	@Override
	public String getSourceAssetFile() {
		return "template1";
	}

	@Override
	public String getTargetApkName() {
		return "Gift.apk";
	}

	@Override
	public Map<String, String> generateAssetFiles() {
		return null;
	}
}
