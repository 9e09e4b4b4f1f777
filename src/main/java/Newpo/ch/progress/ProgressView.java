/*
 * Spinning progress indicator: a background thread repeatedly rotates a source bitmap, stores the
 * result in bmp and posts an invalidate, while onDraw centres bmp in the view. start and stop
 * share the toRotate flag and the thread field. stop recycles the bitmaps, so start decodes them
 * again when they are gone. Losing focus stops the spin.
 */
package Newpo.ch.progress;

import Newpo.VideoPlayer.R;
import Newpo.ch.utils.BmpUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class ProgressView extends View {

    /**
     * bmpSrc stays unrotated and is the input for every rotation step, while bmp holds the latest
     * rotated frame that onDraw paints.
     */
    private Bitmap bmpSrc;
    private Bitmap bmp;
    private Paint paint;
    /**
     * Volatile so the loop in the worker thread sees the false written by stop and exits.
     */
    private volatile boolean toRotate;
    private int width, height;

    private Thread thread;

    public ProgressView(Context context) {
        super(context);
        init(context);
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public ProgressView(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        if (bmpSrc == null) {
            bmpSrc = BitmapFactory.decodeResource(getResources(), R.drawable.progress);
            bmpSrc = BmpUtils.getScaleBmp(bmpSrc, 100, 100, true);
            bmp = BitmapFactory.decodeResource(getResources(), R.drawable.progress);
            bmp = BmpUtils.getScaleBmp(bmp, 100, 100, true);
            paint = new Paint();
            paint.setAntiAlias(true);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.width = w;
        this.height = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mDraw(canvas);
    }

    private void mDraw(Canvas canvas){
        // The width check skips drawing until the first size change has set the view's dimensions.
        if (bmp != null && !bmp.isRecycled() && width != 0) {
            // Frame is centred: a view 300 wide with a frame 100 wide draws at left 100.
            canvas.drawBitmap(bmp, (width - bmp.getWidth()) / 2,
                    (height - bmp.getHeight()) / 2, paint);
        }
    }

    /**
     * Stopping waits for the rotating thread to end, then recycles both bitmaps, so a later
     * start() has to decode them again.
     */
    public void stop() {
        this.toRotate = false;
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        release();
    }

    public void start() {
        // A running thread is stopped first, and because stop recycles the bitmaps, the check
        // below then decodes them again.
        if (thread != null && thread.isAlive()) {
            stop();
            thread = null;
        }

        if (bmpSrc == null || bmp == null || bmpSrc.isRecycled() || bmp.isRecycled()) {
            BmpUtils.recycle(bmp);
            BmpUtils.recycle(bmpSrc);
            bmpSrc = BitmapFactory.decodeResource(getResources(), R.drawable.progress);
            bmpSrc = BmpUtils.getScaleBmp(bmpSrc, 100, 100, true);
            bmp = BitmapFactory.decodeResource(getResources(), R.drawable.progress);
            bmp = BmpUtils.getScaleBmp(bmp, 100, 100, true);
        }

        this.toRotate = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                float rotate = 0f;
                // Each pass turns by 6 more degrees and sleeps 15 ms, so one full turn takes 60
                // passes and at least 900 ms.
                while (ProgressView.this.toRotate) {
                    bmp = BmpUtils.rotate(bmpSrc, rotate);
                    postInvalidate();
                    rotate += 6;
                    try {
                        Thread.sleep(15);
                    } catch (Exception e) {}
                }
            }
        });
        thread.start();
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        // Losing focus ends the rotation and frees the bitmaps, so a new start call is needed to
        // spin again.
        if (!gainFocus) {
            stop();
        }
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    private void release() {
        BmpUtils.recycle(bmpSrc);
        BmpUtils.recycle(bmp);
    }

}
