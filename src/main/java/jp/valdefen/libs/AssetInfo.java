package jp.valdefen.libs;

import android.content.Context;

/**
 * The context the asset service works in.
 */
public class AssetInfo {
	public Context context;

	public AssetInfo(Context context) {
		// Kept as passed, so an activity given here stays reachable for as long as this object is.
		this.context = context;
	}
}
