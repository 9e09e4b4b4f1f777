package Newpo.VideoPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Newpo.ch.animview.AnimView;
import Newpo.ch.utils.Share;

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
import org.robolectric.android.controller.ActivityController;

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

	private VideoIndex startIndex() throws Exception {
		ActivityController<VideoIndex> controller = Robolectric.buildActivity(VideoIndex.class).setup();
		final VideoIndex index = controller.get();
		Robo.waitFor(() -> columns(index) != null && columns(index).getChildCount() > 0);
		return index;
	}

	private static ViewGroup columns(VideoIndex index) {
		HorizontalScrollView scroll = (HorizontalScrollView) index.findViewById(R.id.horizontalScrollView);
		return scroll.getChildCount() == 0 ? null : (ViewGroup) scroll.getChildAt(0);
	}

	/** Column i (0-based): its title view is child 0 and its AnimView child 1. */
	private static LinearLayout column(VideoIndex index, int i) {
		return (LinearLayout) columns(index).getChildAt(3 * i + 1);
	}

	@Test
	public void firstStartDownloadsTheListAndShowsOneColumnPerCategory() throws Exception {
		VideoIndex index = startIndex();
		assertEquals("0", Robo.server.lastVersion);
		assertEquals("3", Share.getVersion(index));
		assertTrue(Share.getChannelXml(index).contains("<liveType name=\"Sports\">"));
		assertEquals(9, columns(index).getChildCount());
		String[] titles = { "News", "Sports", "Movies" };
		String[] first = { "News One", "Sports One", "Movie One" };
		for (int i = 0; i < 3; i++) {
			assertEquals(titles[i], ((TextView) column(index, i).getChildAt(0)).getText().toString());
			Adapter adapter = (Adapter) ((AnimView) column(index, i).getChildAt(1)).getAdapter();
			assertEquals(12, adapter.getCount());
			assertEquals(first[i], adapter.getItemTitle(0));
		}
		assertEquals("1/3", ((TextView) index.findViewById(R.id.tv_bottom_count)).getText().toString());
	}
}
