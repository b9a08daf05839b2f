/*
 * Callbacks through which GoogleGameHelper reports sign-in results, single achievement unlocks,
 * and bulk achievement sync results.
 */
package jp.valdefen.libs.gms;

public interface GoogleGameHelperListener {
	public void onSignInSucceeded();
	public void onSignInFailed(boolean logError, boolean showError);
	public void onUnlcockedAchivementSynced(boolean isSuccess, String achievementIdJsonString);
	public void onAchivementUnlocked(final String achievementId, boolean isSuccess);
}
