package Newpo.ch.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class Utils {
	public static void p(String name, Object value) {
		Printer.p(name, value);
	}

	/**
	 * Draws a view that has no parent into a bitmap of its measured size; the sizes its layout
	 * params give are kept.
	 */
	public static Bitmap getBmpByView(View view) {
		// UNSPECIFIED lets the view take whatever size it asks for. A view that measures 0 wide or
		// high makes createBitmap throw.
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// Layout has to come before draw, or children have no positions and draw at 0,0.
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		Bitmap bmp = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bmp));
		return bmp;
	}

	public static Bitmap getScaleBmp(Bitmap bmp, int w, int h) {
		return BmpUtils.getScaleBmp(bmp, w, h);
	}

	/**
	 * Pixel width of str drawn with paint.
	 */
	public static int getStrLength(String str, Paint paint) {
		// The width is cut to whole pixels, so 12.7 gives 12.
		return (int) paint.measureText(str);
	}
}
