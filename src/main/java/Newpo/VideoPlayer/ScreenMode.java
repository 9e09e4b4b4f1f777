package Newpo.VideoPlayer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;

/**
 * The TV box's video-output scaling: 0 normal, 1 full stretch, 2 4:3, 3 16:9. It is kept in a
 * device file whose path the system property "screen.mode.file" can change.
 */
public class ScreenMode {
	private static String getPath() {
		return System.getProperty("screen.mode.file", "/sys/class/video/screen_mode");
	}

	public static void setScreenMode(String mode) {
		try {
			// FileWriter replaces what the file held, so only the new mode is left in it.
			FileWriter writer = new FileWriter(getPath());
			writer.write(mode);
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The mode is the first number in the file; 0 when it cannot be read.
	 */
	public static int getScreenMode() {
		try {
			BufferedReader reader = new BufferedReader(new FileReader(getPath()));
			String line = reader.readLine();
			reader.close();
			// Keeps only the first run of digits: "mode 3 x" gives 3. A line with no digits is
			// left unchanged and fails parseInt, and an empty file gives a null line; both end in
			// the 0 below.
			return Integer.parseInt(line.replaceAll("\\D*(\\d+).*", "$1"));
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}
}
