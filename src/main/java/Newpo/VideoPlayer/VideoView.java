package Newpo.VideoPlayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;

/**
 * The platform's video view, telling its listener once the stream is prepared with a picture
 * size, that is, once the picture has started.
 */
public class VideoView extends android.widget.VideoView {
	public interface MySizeChangeLinstener {
		void doMyThings();
	}

	private MySizeChangeLinstener mySizeChangeLinstener;

	public VideoView(Context context) {
		this(context, null);
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The listener is set in the constructor, so a later setOnPreparedListener call on this
		// view replaces it and doMyThings stops being called.
		setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// A stream that prepares without a picture size reports 0 by 0 and does not count
				// as started.
				if (mp.getVideoWidth() > 0 && mp.getVideoHeight() > 0 && mySizeChangeLinstener != null)
					mySizeChangeLinstener.doMyThings();
			}
		});
	}

	public void setMySizeChangeLinstener(MySizeChangeLinstener mySizeChangeLinstener) {
		this.mySizeChangeLinstener = mySizeChangeLinstener;
	}
}
