package jp.valdefen.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Application-wide settings kept on the device.
 */
public class Config {
	/** The install referrer as it was stored on the device at install. */
	public static final String PREF_KEY_REFERRER = "referrer";

	public SharedPreferences prefs;

	public Config(Context context) {
		// This is the default preferences file, the same one jp.valdefen.app.Config reads.
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Returns an empty string when no referrer was stored.
	 */
	public String getReferrerAtInstalled() {
		// A missing key and a stored empty string both come back as an empty string.
		return prefs.getString(PREF_KEY_REFERRER, "");
	}
}
