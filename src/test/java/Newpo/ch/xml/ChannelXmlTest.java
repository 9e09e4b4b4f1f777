/*
 * Parses channel XML through SAXPaser into a BeanOnline and checks its parallel lists: a list of
 * categories, and for each category a list of channels plus matching lists of URL lists and source
 * lists, indexed the same way. It also checks how addStoreData merges a favourites BeanStore: it
 * is put first when new, replaced in place when already there, removed when emptied, and left out
 * when the parsed list has no category.
 */
package Newpo.ch.xml;

import static org.junit.Assert.assertEquals;

import Newpo.ch.store.BeanStore;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelXmlTest {
	private static BeanOnline parse(String xml) {
		BeanOnline beanOnline = new BeanOnline();
		// The XML declaration is added here, so each test passes only the body.
		SAXPaser.paser("<?xml version=\"1.0\" encoding=\"utf-8\" ?>" + xml, beanOnline);
		return beanOnline;
	}

	private static BeanOnline twoTypes() {
		// One has an RTMP address between A and B, so the test can check that it is dropped
		// together with its source X; Two has no addresses at all.
		return parse("<attributes><version>7</version>"
				+ "<liveType name=\"News\"><channel name=\"One\"><addressInfo url=\"http://h/a.ts\" source=\"A\"/>"
				+ "<addressInfo url=\"RTMP://streamnew.2500city.com/live/livetv43\" source=\"X\"/>"
				+ "<addressInfo url=\"http://h/b.ts\" source=\"B\"/></channel><channel name=\"Two\"/></liveType>"
				+ "<liveType name=\"Music\"><channel name=\"Three\"><addressInfo url=\"http://h/c.ts\" source=\"C\"/></channel></liveType>"
				+ "</attributes>");
	}

	private static BeanStore store(String... channels) {
		BeanStore store = new BeanStore();
		store.setLiveType("Favourites");
		for (String channel : channels) {
			store.getChannels().add(channel);
			store.getUrls().add(new ArrayList<>(Arrays.asList("http://h/" + channel)));
			store.getSources().add(new ArrayList<>(Arrays.asList("S")));
		}
		return store;
	}

	@Test
	public void parsingFillsTheParallelListsAndDropsTheSkippedAddressWithItsSource() {
		BeanOnline beanOnline = twoTypes();
		assertEquals("7", beanOnline.getVersion());
		assertEquals(Arrays.asList("News", "Music"), beanOnline.getLiveTypes());
		assertEquals(Arrays.asList("One", "Two"), beanOnline.getChannels().get(0));
		assertEquals(Arrays.asList("http://h/a.ts", "http://h/b.ts"), beanOnline.getUrls().get(0).get(0));
		assertEquals(Arrays.asList("A", "B"), beanOnline.getSources().get(0).get(0));
		// Channel Two had no addressInfo, so its URL list is present but empty.
		assertEquals(Arrays.asList(), beanOnline.getUrls().get(0).get(1));
		assertEquals(Arrays.asList("C"), beanOnline.getSources().get(1).get(0));
	}

	@Test
	public void aReplyThatDoesNotParseLeavesNoCategory() {
		// A reply that is not XML must leave zero categories rather than fail.
		assertEquals(0, parse("error").getLiveTypes().size());
	}

	@Test
	public void aNewStoreGoesFirstAKnownOneIsReplacedAndAnEmptiedOneRemoved() {
		BeanOnline beanOnline = twoTypes();
		beanOnline.addStoreData(store("One"));
		assertEquals(Arrays.asList("Favourites", "News", "Music"), beanOnline.getLiveTypes());
		assertEquals(Arrays.asList("One"), beanOnline.getChannels().get(0));

		beanOnline.addStoreData(store("One", "Three"));
		assertEquals(Arrays.asList("Favourites", "News", "Music"), beanOnline.getLiveTypes());
		assertEquals(Arrays.asList("One", "Three"), beanOnline.getChannels().get(0));
		assertEquals(Arrays.asList("http://h/Three"), beanOnline.getUrls().get(0).get(1));

		// An emptied store removes the Favourites category and its entry in every parallel list,
		// leaving two of each.
		beanOnline.addStoreData(store());
		assertEquals(Arrays.asList("News", "Music"), beanOnline.getLiveTypes());
		assertEquals(2, beanOnline.getChannels().size());
		assertEquals(2, beanOnline.getUrls().size());
		assertEquals(2, beanOnline.getSources().size());

		// an empty store that was never merged adds nothing
		beanOnline.addStoreData(store());
		assertEquals(Arrays.asList("News", "Music"), beanOnline.getLiveTypes());

		// a store merged into an empty list leaves it empty
		assertEquals(0, parse("error").addStoreData(store("One")).getLiveTypes().size());
	}
}
