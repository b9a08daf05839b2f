package jp.valdefen.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The game's settings, read from the device's preferences each time they are asked for.
 */
public class Config {
	/** Purchase type reported to the game. */
	public static final int APP_PURCHASE_TYPE = 0;

	/** true: the screen may lock while playing (no wake lock). */
	public static final String PREF_KEY_SCREEN_LOCK_MODE = "screen_lock_mode";
	/** false once the ads are removed. */
	public static final String PREF_KEY_ENABLE_AD_VIEW = "enable_ad_view";

	public SharedPreferences prefs;

	/**
	 * Reads the default preferences file, the same file jp.valdefen.config.Config reads.
	 */
	public Config(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Returns false when the key was never written.
	 */
	public boolean getScreenLockMode() {
		return prefs.getBoolean(PREF_KEY_SCREEN_LOCK_MODE, false);
	}

	/**
	 * Returns true until the key is written as false, so ads show by default.
	 */
	public boolean getEnableAdView() {
		return prefs.getBoolean(PREF_KEY_ENABLE_AD_VIEW, true);
	}
}
