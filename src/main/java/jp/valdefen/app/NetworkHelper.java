package jp.valdefen.app;

import android.app.Activity;
import android.content.Context;

/**
 * Network set-up at start: keeps the application context for network calls.
 */
public class NetworkHelper {
	public static Context context;

	public static void init(Activity activity) {
		// Keeps the application context rather than the activity, so this static field holds no
		// activity alive.
		context = activity.getApplicationContext();
	}
}
