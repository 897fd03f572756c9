package com.dortaren.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;

public class ImageUtil {
	// draws the drawable into a new bitmap of its own size
	public static Bitmap drawableToBitmap(Drawable drawable) {
		int w = Math.max(1, drawable.getIntrinsicWidth());
		int h = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}

	// type 1 scales by the factor, type 2 rotates by the degrees
	public static Bitmap handleBitmap(Bitmap bitmap, int width, int height, double scale, int degrees, int type) {
		Matrix matrix = new Matrix();
		if (type == 1) {
			matrix.postScale((float) scale, (float) scale);
		} else if (type == 2) {
			matrix.postRotate(degrees);
		}
		return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
	}
}
