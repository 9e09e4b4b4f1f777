/*
 * Checks the favourites store that StoreUtils keeps for the Robolectric application: it starts
 * empty, it keeps each channel once however often it is saved, and deleting a channel drops its
 * URL list and source list along with its name.
 */
package Newpo.ch.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreUtilsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private void save(String channel) {
		StoreUtils.saveBeanStore(context, channel, new ArrayList<>(Arrays.asList("http://h/" + channel)),
				new ArrayList<>(Arrays.asList("S" + channel)));
	}

	@Test
	public void savingAndDeletingKeepTheListsParallelAndAChannelIsStoredOnce() {
		// Deleting from a store that was never saved must still leave getBeanStore returning null.
		assertNull(StoreUtils.getBeanStore(context));
		StoreUtils.delBeanStore(context, "One");
		assertNull(StoreUtils.getBeanStore(context));

		save("One");
		save("Two");
		// Saving One again must neither add a second entry nor move it behind Two, so the order
		// stays One, Two, Three.
		save("One");
		save("Three");
		BeanStore store = StoreUtils.getBeanStore(context);
		assertEquals("Favourites", store.getLiveType());
		assertEquals(Arrays.asList("One", "Two", "Three"), store.getChannels());

		StoreUtils.delBeanStore(context, "Two");
		// An unknown channel name must be ignored and change nothing.
		StoreUtils.delBeanStore(context, "Unknown");
		store = StoreUtils.getBeanStore(context);
		assertEquals(Arrays.asList("One", "Three"), store.getChannels());
		assertEquals(Arrays.asList(Arrays.asList("http://h/One"), Arrays.asList("http://h/Three")), store.getUrls());
		assertEquals(Arrays.asList(Arrays.asList("SOne"), Arrays.asList("SThree")), store.getSources());
	}
}
