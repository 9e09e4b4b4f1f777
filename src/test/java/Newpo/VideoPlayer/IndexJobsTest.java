/*
 * Robolectric tests of the channel index activity. Each test starts VideoIndex, then drives it
 * with keys, focus changes, dialog clicks and activity results. It checks the columns the activity
 * builds, what it saves through Share and StoreUtils, and the intents it starts. Columns are
 * reached by position inside the horizontal scroll view. The static fields
 * VideoIndex.videoNameTmp, VideoIndex.beanOnline and VideoPlayerActivity.stored carry state
 * between the index and the player, so the tests set or read them directly. Robo.setUp and
 * Robo.tearDown bracket every test.
 */
package Newpo.VideoPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import Newpo.ch.animview.AnimView;
import Newpo.ch.store.StoreUtils;
import Newpo.ch.utils.Share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class IndexJobsTest {
	@Before
	public void setUp() throws Exception {
		Robo.setUp();
	}

	@After
	public void tearDown() {
		Robo.tearDown();
	}

	/**
	 * setup() takes the activity through create, start and resume, but the columns appear only
	 * after that, so tests that read columns start here and wait until the container has at least
	 * one child.
	 */
	private VideoIndex startIndex() throws Exception {
		ActivityController<VideoIndex> controller = Robolectric.buildActivity(VideoIndex.class).setup();
		final VideoIndex index = controller.get();
		Robo.waitFor(() -> columns(index) != null && columns(index).getChildCount() > 0);
		return index;
	}

	/**
	 * Null while the scroll view has no child, which the wait in startIndex tests before it asks
	 * for a child count.
	 */
	private static ViewGroup columns(VideoIndex index) {
		HorizontalScrollView scroll = (HorizontalScrollView) index.findViewById(R.id.horizontalScrollView);
		return scroll.getChildCount() == 0 ? null : (ViewGroup) scroll.getChildAt(0);
	}

	/** Column i (0-based): its title view is child 0 and its AnimView child 1. */
	private static LinearLayout column(VideoIndex index, int i) {
		// Each category takes three children and its column is the middle one: column 0 is child 1
		// and column 2 is child 7, so three categories give the 9 children asserted below.
		return (LinearLayout) columns(index).getChildAt(3 * i + 1);
	}

	@Test
	public void firstStartDownloadsTheListAndShowsOneColumnPerCategory() throws Exception {
		// a Wi-Fi device without an Ethernet interface has no Ethernet info
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The start must still reach the server and build the columns with that info null.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_ETHERNET, null);
		VideoIndex index = startIndex();
		// A first start sends version "0", then saves the reply's version "3" and its XML.
		assertEquals("0", Robo.server.lastVersion);
		assertEquals("3", Share.getVersion(index));
		assertTrue(Share.getChannelXml(index).contains("<liveType name=\"Sports\">"));
		assertEquals(9, columns(index).getChildCount());
		String[] titles = { "News", "Sports", "Movies" };
		String[] first = { "News One", "Sports One", "Movie One" };
		for (int i = 0; i < 3; i++) {
			assertEquals(titles[i], ((TextView) column(index, i).getChildAt(0)).getText().toString());
			Adapter adapter = (Adapter) ((AnimView) column(index, i).getChildAt(1)).getAdapter();
			// Each column's list reports 12 rows whatever it holds; the favourites test below sees
			// the same count with a single favourite.
			assertEquals(12, adapter.getCount());
			assertEquals(first[i], adapter.getItemTitle(0));
		}
		// The counter reads the focused column over the column count, 1 of 3 here.
		assertEquals("1/3", ((TextView) index.findViewById(R.id.tv_bottom_count)).getText().toString());

		// the focused column scrolls its selected title, which is wider than the column, on a
		// thread that ends when the column loses focus
		Robo.idle(3000);
		list(index, 2).requestFocus();
		Robo.idle(1000);
		for (int i = 0; i < 2; i++) {
			// Two DPAD_DOWN presses move column 2, Movies, from row 0 to row 2.
			list(index, 2).onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
			Robo.idle(1000);
		}
		assertEquals(2, list(index, 2).getSelection());
		// Drawing the focused list is what the count below relies on for the marquee thread to be
		// running; the short sleep lets the thread show up in the stack dump.
		Canvas canvas = new Canvas(Bitmap.createBitmap(list(index, 2).getWidth(), list(index, 2).getHeight(), Bitmap.Config.ARGB_8888));
		list(index, 2).draw(canvas);
		list(index, 2).draw(canvas);
		Thread.sleep(100);
		assertEquals(1, marquees());
		// Moving focus to column 1 must end that thread within the idle and sleep that follow.
		list(index, 1).requestFocus();
		Robo.idle(400);
		Thread.sleep(100);
		assertEquals(0, marquees());
	}

	/**
	 * Finds the marquee thread without a handle to it: any live thread with AnimView's run method
	 * on its stack counts, so 0 means none is left.
	 */
	private static long marquees() {
		return Thread.getAllStackTraces().entrySet().stream().filter(e -> e.getKey().isAlive() && Arrays.stream(e.getValue())
				.anyMatch(f -> f.getClassName().equals(AnimView.class.getName()) && f.getMethodName().equals("run"))).count();
	}

	private static AnimView list(VideoIndex index, int i) {
		return (AnimView) column(index, i).getChildAt(1);
	}

	/**
	 * Calls the activity's onKeyDown directly rather than dispatching through the focused view.
	 */
	private static void key(Activity activity, int keyCode) {
		activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	@Test
	public void withoutWifiOrEthernetTheErrorDialogExitClosesTheIndex() throws Exception {
		Robo.network(false, false);
		// With no network the dialog is already up after a short idle, and button 0 finishes the
		// activity.
		VideoIndex index = Robolectric.buildActivity(VideoIndex.class).setup().get();
		Robo.idle(100);
		assertEquals(index.getString(R.string.networkError), Robo.dialogText());
		Robo.clickDialog(0);
		assertTrue(index.isFinishing());
	}

	@Test
	public void withTheServerDownTheNetworkErrorDialogShows() throws Exception {
		// With the server stopped the dialog comes only after the failed request, hence the wait;
		// the bottom bar stays hidden.
		Robo.server.stop();
		final VideoIndex index = Robolectric.buildActivity(VideoIndex.class).setup().get();
		Robo.waitFor(() -> Robo.dialogText() != null);
		assertEquals(index.getString(R.string.networkError), Robo.dialogText());
		assertEquals(View.INVISIBLE, index.findViewById(R.id.layout_bottom).getVisibility());
	}

	@Test
	public void withACachedListThePlayerOpensDirectly() throws Exception {
		// With a list cached, the index starts the player for a result at once and sends no list
		// request, so lastVersion stays null.
		Robo.cacheList();
		VideoIndex index = Robolectric.buildActivity(VideoIndex.class).setup().get();
		Intent intent = shadowOf(index).getNextStartedActivityForResult().intent;
		assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
		assertNull(Robo.server.lastVersion);
	}

	@Test
	public void theCentreKeyOpensThePlayerOnTheChannelAndTheReturnRestoresTheIndex() throws Exception {
		VideoIndex index = startIndex();
		list(index, 1).requestFocus();
		// Centre on Sports, column 1, opens its first channel: pos 0, its first link, category 1
		// saved, and videoNameTmp filled with that category's names.
		key(index, KeyEvent.KEYCODE_DPAD_CENTER);
		Intent intent = shadowOf(index).getNextStartedActivityForResult().intent;
		assertEquals(0, intent.getIntExtra("pos", -1));
		assertEquals("http://localhost/live/sport1a.ts", intent.getStringExtra("link"));
		assertEquals(1, (int) Share.getKindPos(index));
		assertEquals(Arrays.asList("Sports One", "Sports Two"), VideoIndex.videoNameTmp);

		ViewGroup before = columns(index);
		// A return with nothing stored keeps the same column container, so the index is shown
		// again rather than rebuilt.
		shadowOf(index).receiveResult(intent, Activity.RESULT_OK, null);
		Robo.idle(2000);
		assertSame(before, columns(index));
		assertEquals(View.VISIBLE, index.findViewById(R.id.horizontalScrollView).getVisibility());
		assertEquals(View.GONE, index.findViewById(R.id.proview).getVisibility());

		// a favourite stored in the player rebuilds the index on return
		StoreUtils.saveBeanStore(index, "Sports Two", new ArrayList<>(Arrays.asList("http://localhost/live/sport2a.ts")),
				new ArrayList<>(Arrays.asList("A")));
		// The store saved above is merged into the shared beanOnline and the stored flag set, as
		// the player does; the return plus onResume then rebuild the index with the favourites
		// column first, 4 columns in 12 children.
		VideoIndex.beanOnline.addStoreData(StoreUtils.getBeanStore(index));
		VideoPlayerActivity.stored = true;
		shadowOf(index).receiveResult(intent, Activity.RESULT_OK, null);
		index.onResume();
		Robo.idle(2000);
		assertNotSame(before, columns(index));
		assertEquals(12, columns(index).getChildCount());
		assertEquals("Sports Two", ((Adapter) list(index, 0).getAdapter()).getItemTitle(0));
	}

	@Test
	public void menuAddsTheSelectedChannelToFavouritesAndDeletesItInTheFavouritesColumn() throws Exception {
		VideoIndex index = startIndex();
		list(index, 1).requestFocus();
		// Menu on a channel column offers to store its selected channel; confirming rebuilds the
		// index with the favourites column first.
		key(index, KeyEvent.KEYCODE_MENU);
		assertEquals(index.getString(R.string.istostore), Robo.dialogText());
		Robo.clickDialog(0);
		Robo.idle(2000);
		assertEquals(12, columns(index).getChildCount());
		assertEquals(index.getString(R.string.store), ((TextView) column(index, 0).getChildAt(0)).getText().toString());
		assertEquals("Sports One", ((Adapter) list(index, 0).getAdapter()).getItemTitle(0));

		// The columns have shifted by one, so column 3 is now Movies and its selected row, Movie
		// One, becomes the second favourite.
		list(index, 3).requestFocus();
		key(index, KeyEvent.KEYCODE_MENU);
		Robo.clickDialog(0);
		Robo.idle(2000);
		assertEquals(Arrays.asList("Sports One", "Movie One"), StoreUtils.getBeanStore(index).getChannels());
		// URL lists are kept per favourite, in the same order as the channels, so index 1 is Movie
		// One's list.
		assertEquals(Arrays.asList("http://localhost/live/movie1a.ts"), StoreUtils.getBeanStore(index).getUrls().get(1));
		assertEquals("Movie One", ((Adapter) list(index, 0).getAdapter()).getItemTitle(1));

		list(index, 0).requestFocus();
		key(index, KeyEvent.KEYCODE_MENU);
		// In the favourites column menu asks to delete instead, and the list changes without
		// waiting for an idle.
		assertEquals(index.getString(R.string.istodelstore), Robo.dialogText());
		Robo.clickDialog(0);
		assertEquals(Arrays.asList("Movie One"), StoreUtils.getBeanStore(index).getChannels());
		assertEquals("Movie One", ((Adapter) list(index, 0).getAdapter()).getItemTitle(0));
		assertEquals(12, list(index, 0).getAdapter().getCount());

		// the last favourite gone, the index is rebuilt without the column
		key(index, KeyEvent.KEYCODE_MENU);
		Robo.clickDialog(0);
		Robo.idle(2000);
		assertEquals(9, columns(index).getChildCount());
		assertEquals("News", ((TextView) column(index, 0).getChildAt(0)).getText().toString());
	}

	@Test
	public void backClosesTheActivitiesAndEndsTheProcess() throws Exception {
		VideoIndex index = startIndex();
		// The exit is expected to surface as a SecurityException whose message holds the status,
		// so the test keeps running and can check the status was 0.
		Robo.keepJvmAlive();
		try {
			key(index, KeyEvent.KEYCODE_BACK);
			fail("the process was not ended");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		}
		// finish was called before the process was asked to end.
		assertTrue(index.isFinishing());
	}
}
