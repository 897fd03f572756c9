/*
 * Returns a bitmap from a cached file in the dortaren folder on external storage when that file
 * exists. Otherwise it starts a background thread that calls UtilModule.LoadImageFromUrl, passes
 * the result to the caller's ImageCallback through a Handler, and returns null straight away.
 */
package com.dortaren.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class AsynImageLoader {
	public interface ImageCallback {
		public void imageLoaded(Bitmap bitmap, String imageUrl);
	}

	public Bitmap loadDrawable(final String imageUrl,
			final ImageCallback imageCallback) {
		Bitmap bmp = null;
		// The file name is the URL text before its last underscore, e.g. a_b_3 gives dortaren/a_b.
		// A URL with no underscore makes lastIndexOf return -1, and substring then throws.
		String strFilePath = Environment.getExternalStorageDirectory()+"/dortaren/"+imageUrl.substring(0, imageUrl.lastIndexOf("_"));
		Log.i("msg","AsynImageLoader:"+strFilePath);
    	File file = new File(strFilePath); 
    	// Both paths are made canonical, which resolves ".." segments, and the base path gets a
    	// trailing separator so a sibling such as dortaren2 does not match.
    	if(!isInsideFolder(new File(Environment.getExternalStorageDirectory(), "dortaren"), file)) {
    		return null;
    	}
    	if(file.exists()) {
    		bmp = BitmapFactory.decodeFile(strFilePath);
		}
    	else {
    		// The Handler binds to the calling thread's Looper, so imageLoaded runs on that thread
    		// and the caller's thread must have a Looper.
    		final Handler handler = new Handler() {
    			@Override
    			public void handleMessage(Message message) {
    				imageCallback.imageLoaded((Bitmap) message.obj, imageUrl
    						);
    			}
    		};
    		new Thread() {
				public void run() {
					Bitmap bmp = UtilModule.LoadImageFromUrl(imageUrl.substring(0, imageUrl.lastIndexOf("_")),"dortaren");
					Message message = handler.obtainMessage(0, bmp);
					handler.sendMessage(message);
				}
			}.start();
    	}
		return bmp;
	}

	private static boolean isInsideFolder(File base, File file) {
		try {
			String basePath = base.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside the folder.
			return false;
		}
	}
}
