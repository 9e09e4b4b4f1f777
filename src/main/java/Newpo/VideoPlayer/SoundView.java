package Newpo.VideoPlayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;

/**
 * The volume popup: on a dark ground, a column of 15 bars, lit from the bottom up to the level
 * (0 to 15), with the level written below them. A touch sets the level at that height.
 */
public class SoundView extends View {
	public interface OnVolumeChangedListener {
		void setYourVolume(int index);
	}

	private static final int MAX = 15;
	private int index;
	private OnVolumeChangedListener onVolumeChangedListener;
	private Paint paint = new Paint();

	public SoundView(Context context) {
		super(context);
		setBackgroundColor(Color.argb(153, 0, 0, 0));
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// The popup opens at the current music-stream volume, clamped to 0..15 by setIndex.
		setIndex(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	public void setOnVolumeChangeListener(OnVolumeChangedListener onVolumeChangedListener) {
		this.onVolumeChangedListener = onVolumeChangedListener;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		// A touch above the bars or in the number strip works out past 15 or below 0; clamping
		// keeps the level within the 15 bars.
		this.index = Math.max(0, Math.min(MAX, index));
		invalidate();
	}

	// the bars take all but the bottom fifth, which holds the number
	private float barsHeight() {
		return getHeight() * 4 / 5f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float step = barsHeight() / MAX;
		paint.setAntiAlias(true);
		for (int i = 1; i <= MAX; i++) {
			paint.setColor(i <= index ? Color.rgb(0, 200, 255) : Color.DKGRAY);
			// Bar 1 sits at the bottom of the bar area and each later bar one step higher. Each
			// bar fills 70% of its step, leaving a gap above it.
			float bottom = barsHeight() - (i - 1) * step;
			canvas.drawRect(getWidth() / 4f, bottom - step * 0.7f, getWidth() * 3 / 4f, bottom, paint);
		}
		paint.setColor(Color.WHITE);
		paint.setTextSize(getHeight() / 8f);
		paint.setTextAlign(Paint.Align.CENTER);
		// The number's baseline sits one twentieth of the height above the bottom, inside the
		// strip left free under the bars.
		canvas.drawText(String.valueOf(index), getWidth() / 2f, getHeight() - getHeight() / 20f, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
			// For a 350-high view the bars are 280 high, so a touch at y 140 gives (280 - 140) *
			// 15 / 280 = 7.5, rounded to 8.
			setIndex(Math.round((barsHeight() - event.getY()) * MAX / barsHeight()));
			if (onVolumeChangedListener != null)
				onVolumeChangedListener.setYourVolume(index);
		}
		// Taking every event keeps the MOVE events of a drag coming after the first DOWN.
		return true;
	}
}
