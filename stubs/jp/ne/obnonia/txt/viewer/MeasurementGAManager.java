/*
 * Stand-in for the analytics service. The service is not rebuilt: each screen or event hit is
 * only logged.
 */
package jp.ne.obnonia.txt.viewer;

import android.app.Activity;
import android.util.Log;

public class MeasurementGAManager {
	private static final String TAG = "MeasurementGAManager";

	public static void sendGAScreen(Activity activity, String screenName) {
		Log.i(TAG, "screen: " + screenName);
	}

	public static void sendGAEvent(Activity activity, String category, String action, String label) {
		Log.i(TAG, "event: " + category + " / " + action + " / " + label);
	}
}
