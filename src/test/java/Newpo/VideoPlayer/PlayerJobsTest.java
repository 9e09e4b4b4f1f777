/*
 * Robolectric tests of the player activity, started through start on the cached three-category
 * list. Each test drives the player with keys, touches, list clicks, dialog buttons and the
 * VideoView listeners. It then checks the shadow VideoView's path, URI and state, the on-screen
 * labels, what Share and StoreUtils saved, and the file ScreenMode reads. A channel change is
 * checked after an idle of just over a second, while source changes, category browsing and volume
 * keys take effect at once. Static state shared with the index, such as VideoIndex.videoNameTmp,
 * VideoIndex.beanOnline and VideoPlayerActivity.stored, is read directly.
 */
package Newpo.VideoPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Newpo.ch.progress.ProgressView;
import Newpo.ch.store.StoreUtils;
import Newpo.ch.utils.Share;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Kept so tearDown can pause the activity; it stays null when a test fails before start.
	 */
	private ActivityController<VideoPlayerActivity> controller;
	private VideoPlayerActivity player;
	private ShadowVideoView video;

	@Before
	public void setUp() throws Exception {
		Robo.setUp();
		// Every test starts from a cached list, so the player runs without the index before it.
		Robo.cacheList();
	}

	@After
	public void tearDown() {
		if (controller != null)
			controller.pause();
		Robo.tearDown();
	}

	/** Opens the player as the index does for channel pos of the saved category, or as a cached start with pos -1. */
	private void start(int pos) throws Exception {
		// pos -1 sends no extras, the path a cached start takes; any other pos is a row of the
		// saved category, sent with type "online". The wait covers the first stream being set
		// after setup() returns.
		Intent intent = new Intent(app, VideoPlayerActivity.class);
		if (pos != -1)
			intent.putExtra("pos", pos).putExtra("type", "online");
		controller = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
		player = controller.get();
		// The shadow is looked up on the platform class, which the app's VideoView extends.
		video = shadowOf((android.widget.VideoView) player.findViewById(R.id.vv));
		Robo.waitFor(() -> video.getVideoURIString() != null);
	}

	private void key(int keyCode) {
		// Keys go straight to the activity's onKeyDown, not through focus dispatch.
		player.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	private String text(int id) {
		return ((TextView) player.findViewById(id)).getText().toString();
	}

	private int visibility(int id) {
		return player.findViewById(id).getVisibility();
	}

	private ListView list() {
		return (ListView) player.findViewById(R.id.leftlv_tvonline);
	}

	/** The device reports the picture size: the stream has started. */
	private void prepared() {
		// Only the sizes are faked. 640x360 is positive both ways, which the app's VideoView
		// requires before it tells its listener, so a 0 in either would report nothing.
		video.getOnPreparedListener().onPrepared(new MediaPlayer() {
			@Override
			public int getVideoWidth() {
				return 640;
			}

			@Override
			public int getVideoHeight() {
				return 360;
			}
		});
	}

	/** The stream a channel change or a source change set last. */
	private void assertPlaying(String url, String name, String source) {
		// getVideoPath is set only by setVideoPath, which channel and source changes use; a
		// freshly started stream is checked through getVideoURIString instead.
		assertEquals(url, video.getVideoPath());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		assertEquals(name, text(R.id.tv_online_name));
		assertEquals(source, text(R.id.tv_online_source));
	}

	@Test
	public void aCachedStartAsksWithTheCachedVersionAndPlaysTheLastPlayedChannel() throws Exception {
		// With category 1 and a last-played Sports channel saved, the cached start asks with the
		// stored version "3" and resumes that channel, not the category's first.
		Share.setKindPos(app, 1);
		Share.saveLastPlay(app, "Sports Two", "http://localhost/live/sport2a.ts");
		start(-1);
		assertEquals("3", Robo.server.lastVersion);
		assertEquals("http://localhost/live/sport2a.ts", video.getVideoURIString());
		assertEquals("Sports Two", text(R.id.tv_online_name));
		assertEquals("Sports", text(R.id.tv_online_change));
	}

	@Test
	public void withNothingPlayedTheFirstChannelPlaysAndASavedCategoryPastTheEndIsReset() throws Exception {
		// Category 5 lies past the three categories, so it is reset to 0, and with nothing played
		// News One plays.
		Share.setKindPos(app, 5);
		start(-1);
		assertEquals(0, (int) Share.getKindPos(app));
		assertEquals("http://localhost/live/news1a.ts", video.getVideoURIString());
		assertEquals("News One", text(R.id.tv_online_name));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // real bitmaps, which refuse a recycled source
	public void aChannelPlaysItsFirstUrlAndItsPictureHidesTheSpinnerAndSetsScreenMode3() throws Exception {
		start(2);
		assertEquals("http://localhost/live/world1a.ts", video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		assertEquals("World News", text(R.id.tv_online_name));
		assertEquals("(A)", text(R.id.tv_online_source));
		// The clock label is filled later than the stream, hence the wait for an HH:mm:ss value.
		Robo.waitFor(() -> text(R.id.tv_online_time).matches("\\d\\d:\\d\\d:\\d\\d"));
		assertEquals(View.VISIBLE, visibility(R.id.proview));

		prepared();
		Robo.idle(100);
		assertEquals(View.GONE, visibility(R.id.proview));
		// The screen mode is written about half a second after the picture starts, not at once:
		// still 0 right after, 3 after 500 ms.
		assertEquals(0, ScreenMode.getScreenMode());
		Robo.idle(500);
		assertEquals(3, ScreenMode.getScreenMode());

		// the spinner stopped while its thread turns the bitmap: the thread must not meet a
		// recycled one
		ProgressView spinner = (ProgressView) player.findViewById(R.id.proview);
		// Exceptions on the spinner's thread do not reach the test thread, so a default handler
		// collects them and the old one is restored in finally.
		List<Throwable> failures = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> failures.add(e));
		try {
			for (int i = 0; i < 200; i++) {
				spinner.start();
				// Busy-waits i % 40 * 50000 ns, from 0 up to 1.95 ms at i = 39, so stop lands at
				// varied points of the spinner's cycle.
				for (long end = System.nanoTime() + i % 40 * 50000; System.nanoTime() < end;)
					;
				spinner.stop();
			}
			Thread.sleep(50);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		// Compared as text so that a failure prints the collected exceptions.
		assertEquals("[]", failures.toString());
	}

	@Test
	public void theCentreKeyTogglesTheListWhichHidesItself10sAfter() throws Exception {
		start(0);
		// The centre key toggles the list, which holds News's 3 channels.
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(View.VISIBLE, list().getVisibility());
		assertEquals(3, list().getAdapter().getCount());
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(View.GONE, list().getVisibility());

		// A touch shows the list too, and it hides on its own 10 s later: still shown at 9.9 s,
		// gone by 10.1 s.
		player.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(View.VISIBLE, list().getVisibility());
		Robo.idle(9900);
		assertEquals(View.VISIBLE, list().getVisibility());
		Robo.idle(200);
		assertEquals(View.GONE, list().getVisibility());
	}

	@Test
	public void pickingARowPlaysThatChannel() throws Exception {
		start(0);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		// Row 1 is News Two. It plays only after the idle of just over a second and is saved as
		// the last name.
		list().performItemClick(null, 1, 1);
		Robo.idle(1100);
		assertPlaying("http://localhost/live/news2a.ts", "News Two", "(A)");
		assertEquals(View.GONE, list().getVisibility());
		assertEquals("News Two", Share.getName(app));
	}

	@Test
	public void leftAndRightWithoutTheListPlayThePreviousAndNextChannelWrapping() throws Exception {
		start(0);
		// Left from the first channel wraps to the last, World News, and right wraps back to News
		// One.
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		Robo.idle(1100);
		assertPlaying("http://localhost/live/world1a.ts", "World News", "(A)");
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		Robo.idle(1100);
		assertPlaying("http://localhost/live/news1a.ts", "News One", "(A)");
	}

	@Test
	public void withTheListShownLeftRightAndTheArrowButtonsSwitchCategory() throws Exception {
		start(0);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		// While the list is shown, left and right browse categories instead of channels, wrapping
		// both ways, and load each category's names into videoNameTmp. The saved category stays 0
		// until a channel of the browsed one plays.
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals("Sports", text(R.id.tv_online_change));
		assertEquals(Arrays.asList("Sports One", "Sports Two"), VideoIndex.videoNameTmp);
		assertEquals(2, list().getAdapter().getCount());
		player.findViewById(R.id.btn_online_change_right).performClick();
		assertEquals("Movies", text(R.id.tv_online_change));
		player.findViewById(R.id.btn_online_change_right).performClick();
		assertEquals("News", text(R.id.tv_online_change));
		player.findViewById(R.id.btn_online_change_left).performClick();
		assertEquals("Movies", text(R.id.tv_online_change));
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals("Sports", text(R.id.tv_online_change));
		assertEquals(0, (int) Share.getKindPos(app));

		// playing a channel of the browsed category saves that category
		list().performItemClick(null, 1, 1);
		Robo.idle(1100);
		assertPlaying("http://localhost/live/sport2a.ts", "Sports Two", "(A)");
		assertEquals(1, (int) Share.getKindPos(app));
	}

	@Test
	public void digitKeysSelectTheOneBasedChannelAndIgnoreZeroOrANumberPastTheList() throws Exception {
		start(0);
		// Digit 0 is echoed but selects nothing, and the echo hides after about 4 s. 4 is past the
		// 3 rows, so the list stays hidden. 3 shows the list on row 2, the 0-based index of
		// channel 3.
		key(KeyEvent.KEYCODE_0);
		assertEquals("0", text(R.id.tv_online_seek));
		assertEquals(View.GONE, list().getVisibility());
		Robo.idle(4100);
		assertEquals(View.GONE, visibility(R.id.tv_online_seek));
		key(KeyEvent.KEYCODE_4);
		assertEquals(View.GONE, list().getVisibility());
		Robo.idle(4100);
		key(KeyEvent.KEYCODE_3);
		assertEquals("3", text(R.id.tv_online_seek));
		assertEquals(View.VISIBLE, list().getVisibility());
		assertEquals(2, list().getSelectedItemPosition());
	}

	@Test
	public void mediaNextAndPreviousStepThroughTheSourcesWrappingAtBothEnds() throws Exception {
		start(0);
		// News One has three sources, A, B and C. Next and previous switch at once and wrap:
		// previous from A gives C, next from C gives A. The source playing is saved as the URL.
		key(KeyEvent.KEYCODE_MEDIA_NEXT);
		assertPlaying("http://localhost/live/news1b.ts", "News One", "(B)");
		key(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		assertPlaying("http://localhost/live/news1a.ts", "News One", "(A)");
		key(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		assertPlaying("http://localhost/live/news1c.ts", "News One", "(C)");
		key(KeyEvent.KEYCODE_MEDIA_NEXT);
		assertPlaying("http://localhost/live/news1a.ts", "News One", "(A)");
		assertEquals("http://localhost/live/news1a.ts", Share.getUrl(app));
	}

	@Test
	public void aSingleSourceChannelKeepsPlayingAndSaysSo() throws Exception {
		start(1);
		// News Two has one source, so no path is set, the started URI stays, and a toast says so.
		key(KeyEvent.KEYCODE_MEDIA_NEXT);
		assertNull(video.getVideoPath());
		assertEquals("http://localhost/live/news2a.ts", video.getVideoURIString());
		assertEquals(player.getString(R.string.onlyonesrc), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noPictureWithinAbout11sMovesToTheNextSource() throws Exception {
		start(0);
		// Measured on the wall clock, so this test runs for more than 10 s: with no prepared call
		// the player moves to source B on its own.
		long began = System.currentTimeMillis();
		Robo.waitFor(() -> video.getVideoPath() != null);
		assertTrue(System.currentTimeMillis() - began > 10000);
		assertPlaying("http://localhost/live/news1b.ts", "News One", "(B)");
	}

	@Test
	public void aPlaybackErrorMovesToTheNextSourceOrWithNoneLeftShowsTheTimeoutDialog() throws Exception {
		start(0);
		// An error on a channel with another source switches to that source without a dialog.
		video.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertPlaying("http://localhost/live/news1b.ts", "News One", "(B)");
		assertNull(Robo.dialogText());

		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		Robo.idle(1100);
		assertPlaying("http://localhost/live/news2a.ts", "News Two", "(A)");
		// On single-source News Two an error leaves nothing to try, so the timeout dialog shows.
		// Its first button opens the list, and a channel picked there still steps through its own
		// sources.
		video.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertEquals(player.getString(R.string.ConnectTimeOut), Robo.dialogText());
		Robo.clickDialog(0);
		assertEquals(View.VISIBLE, list().getVisibility());

		// a channel picked from that list still changes source
		list().performItemClick(null, 2, 2);
		Robo.idle(1100);
		assertPlaying("http://localhost/live/world1a.ts", "World News", "(A)");
		key(KeyEvent.KEYCODE_MEDIA_NEXT);
		assertPlaying("http://localhost/live/world1b.ts", "World News", "(B)");
	}

	@Test
	public void playPauseTogglesOnceThePictureShowsAndStopOnlyPauses() throws Exception {
		start(0);
		// Play/pause is ignored until the picture has started: the state stays START before
		// prepared is called.
		key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		prepared();
		key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
		// Pausing shows the pause label and the channel name; resuming hides the label again.
		assertEquals(View.VISIBLE, visibility(R.id.tv_online_pause));
		assertEquals(View.VISIBLE, visibility(R.id.tv_online_name));
		key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		assertEquals(View.GONE, visibility(R.id.tv_online_pause));
		// Stop pauses, and a second stop leaves it paused rather than resuming.
		key(KeyEvent.KEYCODE_MEDIA_STOP);
		assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
		key(KeyEvent.KEYCODE_MEDIA_STOP);
		assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
		assertEquals(View.VISIBLE, visibility(R.id.tv_online_pause));
	}

	@Test
	public void fastForwardAndRewindCycleTheScreenModesWithTheirLabels() throws Exception {
		start(0);
		// The labels come in the order fast forward reaches modes 1, 2, 3 and 0: press i writes (i
		// + 1) % 4, so the fourth press wraps to 0, the default.
		int[] labels = { R.string.screenFull, R.string.screen4_3, R.string.screen16_9, R.string.screenDefault };
		for (int i = 0; i < 4; i++) {
			key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
			assertEquals((i + 1) % 4, ScreenMode.getScreenMode());
			assertEquals(player.getString(labels[i]), text(R.id.tv_online_name));
		}
		// Rewind steps the other way, 0 to 3 and then to 2. The mode label is shown in the name
		// field and gives way to the channel name after about 3 s.
		key(KeyEvent.KEYCODE_MEDIA_REWIND);
		assertEquals(3, ScreenMode.getScreenMode());
		assertEquals(player.getString(R.string.screen16_9), text(R.id.tv_online_name));
		key(KeyEvent.KEYCODE_MEDIA_REWIND);
		assertEquals(2, ScreenMode.getScreenMode());
		Robo.idle(3100);
		assertEquals("News One", text(R.id.tv_online_name));
	}

	@Test
	public void volumeKeysShowThePopupAndSetTheMusicStreamWithTheJumpAt12() throws Exception {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// From 11 one press up goes straight to 15 and one press down back to 11. With the list
		// hidden, DPAD_DOWN lowers the volume by one, and mute sets both the stream and the
		// popup's bar to 0.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 11, 0);
		start(0);
		key(KeyEvent.KEYCODE_VOLUME_UP);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		assertEquals(15, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(11, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		key(KeyEvent.KEYCODE_MUTE);
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(0, ((SoundView) popup.getContentView()).getIndex());

		// With the list shown, DPAD_UP is left unhandled, returning false, and the volume does not
		// change.
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertFalse(player.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		SoundView sound = (SoundView) popup.getContentView();
		// Laid out 350 high, the bars take 280. A touch at y 140 gives round((280 - 140) * 15 /
		// 280) = round(7.5) = 8, which the listener also sets on the stream.
		sound.layout(0, 0, 350, 350);
		sound.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 175, 140, 0));
		assertEquals(8, sound.getIndex());
		assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void menuStoresThePlayingChannelAsAFavouriteAndRemovesAStoredOne() throws Exception {
		start(0);
		// Menu on an unstored channel offers to store it; confirming saves it and sets the static
		// stored flag.
		key(KeyEvent.KEYCODE_MENU);
		assertEquals(player.getString(R.string.istostore), Robo.dialogText());
		Robo.clickDialog(0);
		assertEquals(Arrays.asList("News One"), StoreUtils.getBeanStore(app).getChannels());
		assertTrue(VideoPlayerActivity.stored);
		// The favourites category now comes first: right from it is News, and left from News
		// returns to it, holding only News One.
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals("News", text(R.id.tv_online_change));
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(player.getString(R.string.store), text(R.id.tv_online_change));
		assertEquals(Arrays.asList("News One"), VideoIndex.videoNameTmp);

		// Menu on a stored channel offers removal; removing the last favourite drops the category,
		// so News is first again.
		key(KeyEvent.KEYCODE_MENU);
		assertEquals(player.getString(R.string.unstore),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_sure)).getText().toString());
		Robo.clickDialog(0);
		assertEquals(0, StoreUtils.getBeanStore(app).getChannels().size());
		assertEquals("News", VideoIndex.beanOnline.getLiveTypes().get(0));
	}

	@Test
	public void backHidesTheListFirstThenStoresAndLeaves() throws Exception {
		start(0);
		// Back first hides a shown list without a dialog. The next back asks to store the channel,
		// and confirming stores it, finishes the activity and, after a short idle, leaves screen
		// mode 0.
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		key(KeyEvent.KEYCODE_BACK);
		assertEquals(View.GONE, list().getVisibility());
		assertNull(Robo.dialogText());
		key(KeyEvent.KEYCODE_BACK);
		assertEquals(player.getString(R.string.istostore), Robo.dialogText());
		Robo.clickDialog(0);
		Robo.idle(600);
		assertEquals(Arrays.asList("News One"), StoreUtils.getBeanStore(app).getChannels());
		assertTrue(player.isFinishing());
		assertEquals(0, ScreenMode.getScreenMode());
	}
}
