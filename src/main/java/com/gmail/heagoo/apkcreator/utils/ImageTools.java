package com.gmail.heagoo.apkcreator.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageTools {
	
	/**
	 * Errors from opening the source, and an IOException when the destination cannot be written,
	 * propagate to the caller. If decoding fails, a toast is shown and nothing is written.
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
        	boolean saved = saveToFile(bitmap, dstFile);
            // The bitmap cannot be used after this call.
            bitmap.recycle();
            if (!saved) throw new IOException("Cannot write " + dstFile);
        }
	}
	
	/**
	 * Failures are printed, and false is returned when the file could not be written.
	 */
	public static boolean saveToFile(Bitmap bitmap, String filePath) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(filePath);
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

	/**
	 * Returns a copy of the bitmap scaled to exactly width x height. Android hands back the
	 * source itself when it already has that size, so that case is copied.
	 */
	public static Bitmap zoomBitmap(Bitmap bitmap, int width, int height) {
		Matrix matrix = new Matrix();
		matrix.postScale((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		Bitmap zoomed = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		return zoomed != bitmap ? zoomed : bitmap.copy(bitmap.getConfig(), false);
	}

	/**
	 * Writes the bitmap to dirPath/fileName.jpg.
	 */
	public static void saveAsJpeg(Bitmap bitmap, String dirPath, String fileName) {
		saveToFile(bitmap, dirPath + "/" + fileName + ".jpg");
	}

	/**
	 * Writes the bitmap to dirPath/fileName.png. Failures are printed, and false is returned.
	 */
	public static boolean savePhotoToSDCard(Bitmap bitmap, String dirPath, String fileName) {
		try (FileOutputStream out = new FileOutputStream(dirPath + "/" + fileName + ".png")) {
			return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Deletes dirPath/fileName if it is a file.
	 */
	public static void deletePhotoAtPathAndName(String dirPath, String fileName) {
		File file = new File(dirPath, fileName);
		if (file.isFile()) {
			file.delete();
		}
	}

}
