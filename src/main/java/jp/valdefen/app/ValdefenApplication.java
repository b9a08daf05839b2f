package jp.valdefen.app;

import com.linecorp.nova.android.NovaApplication;

import jp.valdefen.config.Config;
import jp.valdefen.util.ResourceUtil;

/**
 * The application: sets up resource lookups before any activity, receiver or service runs, and
 * holds the application-wide config.
 */
public class ValdefenApplication extends NovaApplication {
	public Config config;

	@Override
	public void onCreate() {
		super.onCreate();
		ResourceUtil.setup(this);
		// config stays null until onCreate runs, so getConfig returns null before then.
		config = new Config(this);
	}

	public Config getConfig() {
		return config;
	}
}
