/*
 * Keeps one process-wide list of activities, created on first request, and finishes every activity
 * in it on request.
 */
package Newpo.ch.utils;

import android.app.Activity;

import java.util.LinkedList;

public class ActivityUtils {
	private static LinkedList<Activity> activities;

	private ActivityUtils() {

	}

	public static synchronized LinkedList<Activity> getActivities() {
		if (activities == null) {
			activities = new LinkedList<Activity>();
		}
		return activities;
	}
	public static void closeActivities(){
		if (activities != null) {
			for (Activity activity : activities) {
				try {
					// A failure to finish one activity is swallowed so the remaining ones still
					// close.
					activity.finish();
				} catch (Exception e) {

				}
			}
		}
	}	
}
