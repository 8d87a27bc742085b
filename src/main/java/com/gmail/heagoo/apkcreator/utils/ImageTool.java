package com.gmail.heagoo.apkcreator.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageTool {
	
	/**
	 * Errors from opening the source propagate to the caller. If decoding fails, a toast is shown
	 * and nothing is written.
	 */
	public static void zoomToSmaller(Context ctx, String srcFile, 
			String dstFile, int smaleRatio) throws Exception {
		ContentResolver ctr = ctx.getContentResolver();
		Uri uri = Uri.fromFile(new File(srcFile));
		BitmapFactory.Options options = new BitmapFactory.Options();
 
        // when smaleRatio=2,  the new size will be (w/2, h/2)
		options.inSampleSize = smaleRatio;
		
		InputStream ins = ctr.openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(ins, null, options);
        
        try{
            // The stream is closed before the null check, so it is closed on both the failure and
            // the success path.
            ins.close();
        }catch(IOException e){
            e.printStackTrace();
        }
        
        if (bitmap == null){
            Toast.makeText(ctx, "Head is not set successful," +
            		"Decode bitmap failure", Toast.LENGTH_SHORT).show();  
        }
        else {
        	saveToFile(bitmap, dstFile);
            // The bitmap cannot be used after this call.
            bitmap.recycle();
        }
	}
	
	/**
	 * Failures are only printed, so the caller cannot tell whether the file was written.
	 */
	public static void saveToFile(Bitmap bitmap, String filePath) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(filePath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
