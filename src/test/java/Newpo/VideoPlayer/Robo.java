package Newpo.VideoPlayer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import Newpo.ch.utils.ActivityUtils;
import Newpo.ch.utils.Share;
import Newpo.stubs.ChannelServer;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;


import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Test helpers: the stub server, the network, the program's static state and the looper. */
class Robo {
	static ChannelServer server;

	/** Fresh static state, the stub channel server up and the screen-mode file in a temp folder. */
	static void setUp() throws Exception {
		server = new ChannelServer();
		System.setProperty("channel.server", server.getAddress());
		// No context is registered at /none, so HttpServer answers this probe with 404.
		System.setProperty("internet.probe", server.getAddress() + "/none");
		// Each setUp gets a new empty file, so a screen mode written in one test never reaches the
		// next.
		File mode = File.createTempFile("screen_mode", "");
		mode.deleteOnExit();
		System.setProperty("screen.mode.file", mode.getPath());
		// Static fields outlive a single test, so every one the program reads is cleared before
		// each test.
		VideoIndex.beanOnline = null;
		VideoIndex.videoNameTmp = null;
		VideoIndex.videoUrlTmp = null;
		VideoIndex.videoSrcTmp = null;
		VideoIndex.videoNameNow = null;
		VideoIndex.videoUrlNow = null;
		VideoIndex.videoSrcNow = null;
		VideoPlayerActivity.stored = false;
		// The field is private, so it is reached by reflection; set(null, null) works because it
		// is static.
		Field field = VideoIndex.class.getDeclaredField("horizontalScrollView");
		field.setAccessible(true);
		field.set(null, null);
		ActivityUtils.getActivities().clear();
		// Default for every test: Wi-Fi connected, Ethernet disconnected.
		network(true, false);
	}

	/** The stub's list cached as a first start leaves it: version 3 and its XML. */
	static void cacheList() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Share.setVersion(app, "3");
		Share.setChannelXml(app, new String(Files.readAllBytes(Paths.get("stubs/channels.xml")), StandardCharsets.UTF_8));
	}

	static void tearDown() {
		server.stop();
		// Removing the manager is allowed only because keepJvmAlive's checkPermission refuses
		// nothing.
		if (System.getSecurityManager() != null)
			System.setSecurityManager(null);
	}

	static void network(boolean wifi, boolean ethernet) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(ConnectivityManager.TYPE_WIFI, wifi));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_ETHERNET, info(ConnectivityManager.TYPE_ETHERNET, ethernet));
	}

	private static NetworkInfo info(int type, boolean up) {
		// Subtype 0; availability and both states all follow up.
		return ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, up, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	/** Runs the main looper, 100 ms of its clock a step, until cond holds (background threads included, 20 s at most). */
	static void waitFor(Callable<Boolean> cond) throws Exception {
		// The deadline is wall-clock time, because the looper's clock is simulated and does not
		// bind background threads.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			idle(100);
			if (cond.call())
				return;
			// Real time for background threads to advance. With 20 ms of sleep a step, at most
			// 1000 steps fit, each moving the looper clock 100 ms.
			Thread.sleep(20);
		}
		fail("condition not reached");
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The shown dialog's message, and a click on its first (0) or second (1) button. */
	static String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Null when no dialog was shown or the latest one is dismissed.
		return dialog == null || !dialog.isShowing() ? null
				: ((android.widget.TextView) dialog.findViewById(R.id.tv_dialog_title)).getText().toString();
	}

	static void clickDialog(int button) {
		// Any value other than 0 clicks the cancel button. With no dialog shown this throws
		// NullPointerException.
		View v = ShadowDialog.getLatestDialog().findViewById(button == 0 ? R.id.tv_dialog_sure : R.id.tv_dialog_cancel);
		v.performClick();
	}

	/** Turns System.exit into a SecurityException, so the test JVM lives on. */
	static void keepJvmAlive() {
		// The empty checkPermission overrides let every other operation pass. Only exit is
		// refused, and the SecurityException comes out of the System.exit call.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
	}
}
