package Newpo.ch.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class BmpUtils {
	public static Bitmap getScaleBmp(Bitmap bmp, int w, int h) {
		return getScaleBmp(bmp, w, h, false);
	}

	/**
	 * Scales bmp to w x h; with recycle the source is freed once it is no longer the result.
	 */
	public static Bitmap getScaleBmp(Bitmap bmp, int w, int h, boolean recycle) {
		Bitmap scaled = Bitmap.createScaledBitmap(bmp, w, h, true);
		// createScaledBitmap can return the source itself when the size already matches; freeing
		// it then would free the result.
		if (recycle && scaled != bmp)
			recycle(bmp);
		return scaled;
	}

	public static void recycle(Bitmap bmp) {
		// Null and already-freed bitmaps are skipped, so calling this twice on one bitmap is
		// harmless.
		if (bmp != null && !bmp.isRecycled())
			bmp.recycle();
	}

	/**
	 * Rotates about the centre; the result is the bounding box of the turned bitmap.
	 */
	public static Bitmap rotate(Bitmap bmp, float degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees, bmp.getWidth() / 2f, bmp.getHeight() / 2f);
		// The output takes the rotated bounds: 100 x 50 turned by 90 degrees gives 50 x 100.
		return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
	}
}
