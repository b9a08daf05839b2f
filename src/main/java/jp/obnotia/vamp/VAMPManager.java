/*
 * Drives one rewarded-ad placement through loading, mediation, showing and closing, and enforces
 * per-placement frequency caps. load checks preconditions and user consent and fetches the
 * advertising ID; requestAd then calls the ad server, and onAdsReceived builds one RewardedAd per
 * returned network, which loadAd tries in order, falling through to the next on failure. Ad
 * callbacks, the expiry timer and internal errors all funnel into handleEvent, which notifies the
 * listener, advances the VAMPState through changeState and resets on close, failure or expiry.
 * Frequency caps live in a static map shared by every manager, guarded by frequencyCapLock and
 * mirrored into SharedPreferences. setLocationId must run before load, because the preconditions
 * reject a missing locationId.
 */
package jp.obnotia.vamp;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jp.obnotia.vamp.util.AdvertisingIdLoader;
import jp.obnotia.vamp.util.ApiClient;
import jp.obnotia.vamp.util.ApiRequest;
import jp.obnotia.vamp.util.ErrorDetail;
import jp.obnotia.vamp.util.Logger;
import jp.obnotia.vamp.util.NetworkUtil;
import jp.obnotia.vamp.mediation.adnw.RewardedAd;

/**
 * This class can handle events of loading, showing and closing ads under load from mediation.
 */
class VAMPManager {

    /**
     * {@code VAMPManager} lifecycle
     */
    enum VAMPState {

        /**
         * This state means a initial state of {@code VAMPManager}.
         * {@code load} method makes this manager transitions from {@code IDLE} to {@code LOADING}.
         */
        IDLE,

        /**
         * This state means this manager had been loading.
         * {@code LOADING} will transition to {@code LOADED} after loading completion.
         */
        LOADING,

        /**
         * This state means this manager has loaded an ad that can be shown.
         * {@code show} method makes this manager transitions from {@code LOADED} to {@code SHOWING}.
         */
        LOADED,

        /**
         * This state means this manager has shown an ad.
         * And, this manager will transition from {@code SHOWING} to {@code IDLE} when the ad is closed or fails.
         */
        SHOWING

    }

    /**
     * Callbacks through which the manager reports state transitions and ad events; each one
     * receives the current locationId and the event that triggered it.
     */
    interface VAMPManagerListener {
        void onStateChanged(VAMPState oldState, VAMPState newState);
        void onStartLoading(String locationId, AdEvent event);
        /**
         * succeed is true when handleEvent sees a loaded event and false when it sees a load
         * failure; both are reported only while the state is LOADING.
         */
        void onLoaded(String locationId, AdEvent event, boolean succeed);
        void onFailed(String locationId, AdEvent event);
        void onCompleted(String locationId, AdEvent event);
        void onClosed(String locationId, AdEvent event);
        void onExpired(String locationId, AdEvent event);
    }

    /**
     * Changed only through changeState, which allows a move one step forward in enum order or a
     * move back to IDLE.
     */
    VAMPState state = VAMPState.IDLE;

    /**
     * Mediation candidates in server order; onAdsReceived refills the list, and releaseAds
     * destroys and clears it.
     */
    ArrayList<RewardedAd> ads = new ArrayList<>();

    Activity activity;

    /**
     * Position in ads of the candidate currently being loaded or shown; it can pass the end of the
     * list, so every read checks it against ads.size().
     */
    int adIndex = 0;

    /**
     * Ad loading timeout counted in seconds.
     */
    static int mediationTimeout = 15;

    /**
     * May be null; each callback site checks for null before calling it.
     */
    private VAMPManagerListener listener;

    /**
     * Stored trimmed by setLocationId; it is the key into frequencyCaps and part of every
     * preference key for this placement.
     */
    String locationId;

    /**
     * Static, so the latest consent answer from any manager applies to requests made by every
     * manager.
     */
    static boolean consentDenied = false;

    /**
     * Per-placement caps shared across managers; entries are created by setLocationId or
     * setFrequencyCap and removed by clearFrequencyCap or clearPreferences.
     */
    private static HashMap<String, FrequencyCap> frequencyCaps = new HashMap<>();

    /**
     * Guards the frequency cap counters and the map writes, along with consentDenied.
     */
    static final Object frequencyCapLock = new Object();

    VAMPManager(Activity activity, VAMPManagerListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Ignored while a load or show is already in progress, so a second call cannot restart
     * mediation halfway through.
     */
    final void load() {
        if (state == VAMPState.LOADING) {
            Logger.info("Loading has already been called. The current vampState is LOADING.");
            return;
        }

        if (state == VAMPState.SHOWING) {
            Logger.info("Loading has already been called. The current vampState is SHOWING.");
            return;
        }

        // From LOADED this drops back to IDLE, which makes the later changeState(LOADING) in
        // requestAd a legal one-step move; without it a reload from LOADED would be ignored.
        changeState(VAMPState.IDLE);

        // On failure checkPreconditions has already reported the error through handleEvent, so
        // this method only returns.
        if (!checkPreconditions(activity, locationId)) {
            return;
        }

        VAMPPrivacySettings.checkUserConsent(activity, new VAMPPrivacySettings.UserConsentListener() {
            @Override
            public void onRequired(boolean required) {
                synchronized (frequencyCapLock) {
                    // The required flag from the consent check is stored as consentDenied, which
                    // requestAd reads to choose the consent status and the request URL.
                    consentDenied = required;
                }

                AdvertisingIdLoader.load(activity, new AdvertisingIdLoader.LoadListener() {
                    @Override
                    public void onLoaded(AdvertisingIdClient.Info adInfo) {
                        // The ad request starts only after the advertising ID has loaded, so the
                        // request is built with the ID available.
                        requestAd();
                    }
                });
            }
        });
    }

    /**
     * Returns true once the show has been handed to the main thread; any false return has already
     * sent an error event through handleEvent.
     */
    final boolean show() {
        if (!isAdReady() || adIndex >= ads.size()) {
            handleEvent(new AdEvent(16, "VAMP", VAMPError.NOT_LOADED_AD));
            return false;
        }

        if (activity == null || activity.isFinishing()) {
            Logger.error("activity is null or finishing.");
            handleEvent(new AdEvent(16, "VAMP", VAMPError.INVALID_PARAMETER,
                    new ErrorDetail().withMessage("activity is null or finishing.")));
            return false;
        }

        // The cap window is checked and persisted before the capped test, so a window that has
        // expired is cleared first and does not block this show.
        FrequencyCap frequencyCap = frequencyCaps.get(locationId);
        if (frequencyCap != null && frequencyCap.isEnabled()) {
            synchronized (frequencyCapLock) {
                // A remaining time of zero or less means the window has run out, so the count and
                // start time drop to zero and counting starts fresh at the next impression.
                if (frequencyCap.getRemainingTime() <= 0) {
                    frequencyCap.setImpressions(0);
                    frequencyCap.setStartTime(0L);
                }
            }

            if (activity != null) {
                SharedPreferences vampPreference = activity.getSharedPreferences("jp.obnotia.vamp", 0);
                SharedPreferences.Editor editor = vampPreference.edit();
                if (editor != null) {
                    // All four cap values are written here, so a later setLocationId can restore
                    // both the limits and the current count.
                    editor.putInt(prefixedKey("impression", locationId), frequencyCap.getImpressions());
                    editor.putInt(prefixedKey("frequencycap/timelimit", locationId), frequencyCap.getTimeLimit());
                    editor.putInt(prefixedKey("frequencycap/impressions", locationId), frequencyCap.getImpressionLimit());
                    editor.putLong(prefixedKey("frequencycap/starttime", locationId), frequencyCap.getStartTime());
                    editor.apply();
                }
            }

            if (frequencyCap.isCapped()) {
                Logger.debug("Frequency capped.");
                handleEvent(new AdEvent(16, "VAMP", VAMPError.FREQUENCY_CAPPED,
                        new ErrorDetail().withMessage("Frequency capped.")));
                return false;
            }
        }


        // The state becomes SHOWING before the network check, so a load cannot start while this
        // show is running or failing.
        changeState(VAMPState.SHOWING);

        new StringBuilder("VAMPManager#show ").append(activity.toString());
        Logger.trace();

        if (!NetworkUtil.isConnected(activity)) {
            String errorMessage = "Need network connection.";
            Logger.error(errorMessage);
            handleEvent(new AdEvent(16, "VAMP", VAMPError.NEED_CONNECTION,
                    new ErrorDetail().withMessage(errorMessage)));

            return false;
        }

        final VAMPManager manager = this;
        // The ad is shown on the main looper. The runnable checks adIndex again because releaseAds
        // may have cleared the list before it runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adIndex >= ads.size()) {
                    return;
                }

                // Stop the expiration timer before the ad is shown.
                manager.cancelTimers();

                RewardedAd ad = ads.get(adIndex);
                ad.show(activity);
            }
        });

        return true;
    }

    /**
     * True only in LOADED with adIndex in range and the current candidate reporting itself ready.
     */
    final boolean isAdReady() {
        if (state != VAMPState.LOADED) {
            return false;
        }

        if (adIndex >= ads.size() || adIndex < 0) {
            return false;
        }

        RewardedAd ad = ads.get(adIndex);
        if (ad != null) {
            return ad.isReady();
        } else {
            return false;
        }
    }

    /**
     * Returns the first index after the given one whose ad reports isAvailable, or -1 when none
     * does. For example, with four ads, index 1, ad 2 unavailable and ad 3 available, the result
     * is 3.
     */
    private static int indexOfNextReadyAd(int index, ArrayList<RewardedAd> ads) {
        for (int i = index + 1; i < ads.size(); i++) {
            if (ads.get(i).isAvailable()) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Each ad is destroyed before the list is cleared, so no built ad is dropped without destroy
     * being called.
     */
    final void releaseAds() {
        for (RewardedAd ad: ads) {
            ad.destroy();
        }
        ads.clear();
    }

    /**
     * Removes every key in the "jp.obnotia.vamp" preferences file and then empties the in-memory
     * cap map for all placements.
     */
    static void clearPreferences(Context context) {
        if (context == null) {
            String errorMessage = "context is null.";
            Logger.error(errorMessage);
            return;
        }

        SharedPreferences vampPref = context.getSharedPreferences("jp.obnotia.vamp", 0);
        SharedPreferences.Editor editor = vampPref.edit();

        Map<String, ?> prefsEntries= vampPref.getAll();
        // apply is called only when the file holds at least one entry.
        if (prefsEntries.size() > 0) {
            for (String pref: prefsEntries.keySet()) {
                editor.remove(pref);
            }

            editor.apply();
        }

        synchronized (frequencyCapLock) {
            frequencyCaps.clear();
        }
    }

    /**
     * The four keys removed here are the same ones that show and setLocationId write, each built
     * by prefixedKey from the trimmed placementId.
     */
    static void clearFrequencyCap(Context context, String placementId) {
        if (context == null) {
            String errorMessage = "context is null";
            Logger.error(errorMessage);
            return;
        }

        if (placementId == null) {
            String errorMessage = "placementId is null.";
            Logger.error(errorMessage);
            return;
        }

        placementId = placementId.trim();

        if (placementId.isEmpty()) {
            String errorMessage = "placementId is empty.";
            Logger.error(errorMessage);
            return;
        }

        SharedPreferences vampPref = context.getSharedPreferences("jp.obnotia.vamp", 0);
        SharedPreferences.Editor editor = vampPref.edit();

        String key = prefixedKey("frequencycap/impressions", placementId);
        editor.remove(key);

        key = prefixedKey("frequencycap/timelimit", placementId);
        editor.remove(key);

        key = prefixedKey("frequencycap/starttime", placementId);
        editor.remove(key);

        key = prefixedKey("impression", placementId);
        editor.remove(key);

        editor.apply();

        synchronized (frequencyCapLock) {
            // Removing the map entry as well as the stored keys means the next setLocationId
            // starts from a fresh FrequencyCap with its defaults.
            frequencyCaps.remove(placementId);
        }
    }

    /**
     * Allowed ranges are at least 1 impression and 1 to 1440 minutes (24 * 60). For example, a
     * limit of 1441 minutes is rejected and nothing changes.
     */
    static void setFrequencyCap(String placementId, int frequencyCapImpression, int frequencyCapTimeLimit) {
        if (placementId == null) {
            String errorMessage = "placementId is null.";
            Logger.error(errorMessage);
            return;
        }

        placementId = placementId.trim();

        if (placementId.isEmpty()) {
            String errorMessage = "placementId is empty.";
            Logger.error(errorMessage);
            return;
        }

        if (frequencyCapImpression <= 0) {
            String errorMessage = "impressions must not be less than 1.";
            Logger.error(errorMessage);
            return;
        }

        if (frequencyCapTimeLimit <= 0 || frequencyCapTimeLimit > 24 * 60) {
            String errorMessage = "minutes must be an integer between 1 and 1440.";
            Logger.error(errorMessage);
            return;
        }

        FrequencyCap frequencyCap = frequencyCaps.get(placementId);

        // A cap that has already counted an impression cannot be redefined; clearFrequencyCap or
        // resetFrequencyCap must bring the count back to zero first.
        if (frequencyCap != null) {
            if (frequencyCap.getImpressions() > 0) {
                String errorMessage = "FrequencyCap has already been set. Please call clearFrequencyCap method before call this method.";
                Logger.error(errorMessage);
                return;
            }
        } else {
            frequencyCap = new FrequencyCap();
        }

        synchronized (frequencyCapLock) {
            frequencyCap.setImpressionLimit(frequencyCapImpression);
            frequencyCap.setTimeLimit(frequencyCapTimeLimit);

            // The put sits inside the lock, so the limits and the map entry change together as
            // seen by other lock holders.
            frequencyCaps.put(placementId, frequencyCap);

            new StringBuilder("setFrequencyCap succeed. ")
                    .append("impressionLimit:").append(frequencyCap.getImpressionLimit())
                    .append(" timeLimit:").append(frequencyCap.getTimeLimit());
            Logger.trace();
        }
    }

    /**
     * Clears the impression count and window start but keeps both limits, so the cap stays in
     * force and counts from zero again.
     */
    static void resetFrequencyCap(String placementId) {
        if (placementId == null) {
            String errorMessage = "placementId is null.";
            Logger.error(errorMessage);
            return;
        }

        placementId = placementId.trim();

        if (placementId.isEmpty()) {
            String errorMessage = "placementId is empty.";
            Logger.error(errorMessage);
            return;
        }

        FrequencyCap frequencyCap = frequencyCaps.get(placementId);

        synchronized (frequencyCapLock) {
            if (frequencyCap != null) {
                frequencyCap.setImpressions(0);
                frequencyCap.setStartTime(0L);
            }
        }
    }

    /**
     * Returns null only for a null id; an unknown or disabled cap gives a status that is not
     * capped and has every number set to zero.
     */
    static VAMPFrequencyCappedStatus getFrequencyCappedStatus(String placementId) {
        if (placementId == null) {
            String errorMessage = "placementId is null.";
            Logger.error(errorMessage);
            return null;
        }

        placementId = placementId.trim();

        FrequencyCap frequencyCap = frequencyCaps.get(placementId);

        if (frequencyCap == null || !frequencyCap.isEnabled()) {
            return new VAMPFrequencyCappedStatus(
                    false,
                    0,
                    0,
                    0,
                    0
            );

        }

        int remainingTime = frequencyCap.getRemainingTime();

        int currentImpression = frequencyCap.getImpressions();
        // An elapsed window reports zero current impressions without changing the stored count;
        // show is the code that actually clears it.
        if (remainingTime <= 0) {
            currentImpression = 0;
        }

        return new VAMPFrequencyCappedStatus(
                frequencyCap.isCapped(),
                currentImpression,
                frequencyCap.getImpressionLimit(),
                frequencyCap.getTimeLimit(),
                remainingTime
        );
    }

    /**
     * Completion callbacks are passed on only in these two states.
     */
    private static boolean isIdleOrShowing(VAMPState vampState) {
        return (vampState == VAMPState.SHOWING || vampState == VAMPState.IDLE);
    }

    private static boolean isLoaded(VAMPState vampState) {
        return (vampState == VAMPState.LOADED);
    }

    private static boolean isLoading(VAMPState vampState) {
        return (vampState == VAMPState.LOADING);
    }

    /**
     * Same test as isLoading; handleEvent uses this one for the loaded and load-failed branches.
     */
    private static boolean isLoadingState(VAMPState vampState) {
        return (vampState == VAMPState.LOADING);
    }

    private void requestAd() {
        Logger.debug("Start requestAd.");

        // The move to LOADING comes before the URL is built, so a load call made while the request
        // is in flight hits the LOADING guard in load.
        changeState(VAMPState.LOADING);

        boolean isTestMode = VAMP.isTestMode();

        String currentOrientation = "";
        int screenWidth = 0;
        int screenHeight = 0;
        if (activity != null) {
            Resources resources = activity.getResources();

            DisplayMetrics metrics = resources.getDisplayMetrics();

            // Pixels are converted to density-independent units and rounded by adding 0.5 before
            // truncating. For example, 1080 px / 2.625 = 411.43, plus 0.5 gives 411.93, which
            // becomes 411.
            screenWidth = (int) (metrics.widthPixels / metrics.density + 0.5f);
            screenHeight = (int) (metrics.heightPixels / metrics.density + 0.5f);

            int screenOrientation = resources.getConfiguration().orientation;

            // Any orientation other than landscape or portrait leaves the string empty.
            if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                currentOrientation = "landscape";
            } else if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                currentOrientation = "portrait";
            }
        }

        VAMPPrivacySettings.ConsentStatus consentStatus = VAMPManager.consentDenied
                ? VAMPPrivacySettings.ConsentStatus.DENIED
                : VAMPPrivacySettings.ConsentStatus.UNKNOWN;

        boolean isTFCD = VAMPPrivacySettings.isChildDirected();
        // A known under-age-of-consent setting overrides the child-directed flag. For example,
        // child-directed true with under-age FALSE gives isTFCD false.
        if (VAMPPrivacySettings.underAgeOfConsent() != VAMPPrivacySettings.UnderAgeOfConsent.UNKNOWN) {
            isTFCD = VAMPPrivacySettings.underAgeOfConsent() == VAMPPrivacySettings.UnderAgeOfConsent.TRUE;
        }

        String requestURL = null;
        // Only when consent is denied and static delivery is available for this location is a
        // fixed per-location JSON URL used; every other case, including denied consent without
        // static delivery, builds the full request URL.
        if (VAMPManager.consentDenied && AdEvent.isStaticDeliveryAvailable(locationId, activity)) {
            if (AdEvent.isStaticDeliveryAvailable(locationId, activity)) {
                requestURL = String.format("https://cdn.example/adid/%s.json", locationId);
            }
        } else {
            try {
                requestURL = AdNetworkInfo.buildRequestUrl(
                    activity,
                    locationId,
                    null,
                    null,
                    isTestMode,
                    consentStatus,
                    isTFCD,
                    screenWidth,
                    screenHeight,
                    currentOrientation
                );
            } catch (Exception e) {
                // Any exception while building the URL is reported as an unknown error, and no
                // request is sent.
                handleEvent(new AdEvent(16, "VAMP", VAMPError.UNKNOWN));
                return;
            }
        }

        new StringBuilder("requestAd() ").append(requestURL);
        Logger.trace();

        ApiRequest request = new ApiRequest(requestURL, new ApiRequest.ApiRequestListener() {
            @Override
            public void onExecutedDemandRequest(int statusCode, ArrayList<MediationResponse> responses) {
                // 503 is tested before the general >= 500 branch so maintenance keeps its own
                // error; for example, 500 maps to SERVER_ERROR, and a non-200 status below 500
                // such as 401 maps to UNKNOWN.
                if (statusCode == 400) {
                    handleEvent(new AdEvent(16, "VAMP", VAMPError.INVALID_PARAMETER));
                } else if (statusCode == 404) {
                    handleEvent(new AdEvent(16, "VAMP", VAMPError.ADSPACE_NOT_FOUND));
                } else if (statusCode == 503) {
                    handleEvent(new AdEvent(16, "VAMP", VAMPError.SERVER_MAINTENANCE));
                } else if (statusCode >= 500) {
                    handleEvent(new AdEvent(16, "VAMP", VAMPError.SERVER_ERROR));
                } else if (statusCode != 200) {
                    handleEvent(new AdEvent(16, "VAMP", VAMPError.UNKNOWN));
                } else {
                    if (responses == null || responses.size() == 0) {
                        handleEvent(new AdEvent(16, "VAMP", VAMPError.NO_ADSTOCK));
                        return;
                    }

                    // Only the first mediation response is used; any others in the list are
                    // ignored.
                    onAdsReceived(responses.get(0));
                }
            }
        });

        ApiClient.execute(request, new String[0]);
    }

    /**
     * Event checks run in sequence rather than as alternatives, so one event can trigger more than
     * one branch unless a branch returns early.
     */
    final void handleEvent(AdEvent event) {
        if (event.isStartLoading()) {
            if (listener != null && isLoading(state)) {
                // Start-loading notifications are passed on only while a load is in progress.
                listener.onStartLoading(locationId, event);
            }
        }



        if (event.isLoaded()) {
            if (listener != null && isLoadingState(state )) {
                listener.onLoaded(locationId, event, true);
            }

            // The state becomes LOADED and the expiry countdown starts each time a loaded event
            // arrives.
            changeState(VAMPState.LOADED);
            startExpirationTimer();
        }

        if (event.isLoadFailed()) {
            if (listener != null && isLoadingState(state)) {
                listener.onLoaded(locationId, event, false);
            }
            // On a mediation timeout the search moves to the next available candidate after the
            // current one, rather than simply the next index; if none is left, a new timeout event
            // is sent through this method.
            if (event.getError() == VAMPError.MEDIATION_TIMEOUT) {
                int nextIndex = indexOfNextReadyAd(adIndex, ads);
                if (nextIndex != -1) {
                    adIndex = nextIndex;
                    loadAd(adIndex);
                } else {
                    handleEvent(new AdEvent(16, "VAMP", VAMPError.MEDIATION_TIMEOUT));
                }
                return;
            } else {
                // Failures reported outside LOADING are ignored, so late callbacks from an ad that
                // was already abandoned do not advance adIndex.
                if (state != VAMPState.LOADING) {
                    String errorMessage = "LoadFailed called. The current vampState is not LOADING.";
                    Logger.debug(errorMessage);
                    return;
                }

                // Moves to the next candidate in order; when adIndex passes the end, loadAd
                // returns false and the whole request is reported as out of stock.
                adIndex++;
                if (!loadAd(adIndex)) {
                    handleEvent(new AdEvent(16, "VAMP", VAMPError.NO_ADSTOCK,
                            new ErrorDetail().withMessage("Failed to all adnetwork.")));
                }
                return;
            }
        }

        if (event.isFailed()) {
            if (listener != null) {
                event.getError();
                listener.onFailed(locationId, event);
            }
            // Any failure sends the manager back to IDLE and releases all ads and timers.
            reset();
        }

        if (event.isCompleted()) {
            if (listener != null && isIdleOrShowing(state)) {
                listener.onCompleted(locationId, event);
            }
        }

        if (event.isClosed()) {
            if (listener != null) {
                listener.onClosed(locationId, event);
            }

            // The return skips the impression check below, so a close never counts toward the
            // frequency cap.
            reset();
            return;
        } else if (event.isExpired()) {
            // Expiry is reported only while an ad is loaded and waiting; the reset happens in
            // every state.
            if (listener != null && isLoaded(state)) {
                listener.onExpired(locationId, event);
            }
            reset();
        }

        if (event.isImpression()) {
            FrequencyCap frequencyCap = frequencyCaps.get(locationId);
            if (frequencyCap != null && frequencyCap.isEnabled()) {
                int impressions = 0;
                synchronized (frequencyCapLock) {
                    // The count is read, incremented and written under the lock, so impressions
                    // recorded at the same time from other managers on the same placement are not
                    // lost.
                    impressions = frequencyCap.getImpressions() + 1;
                    frequencyCap.setImpressions(impressions);
                    Logger.debug("FrequencyCap " + impressions);

                    // The window starts at the first impression. For example, with a 60-minute
                    // limit the window runs 60 minutes from the first show, not from when the cap
                    // was set.
                    if (impressions == 1) {
                        frequencyCap.setStartTime(System.currentTimeMillis());
                    }
                }

                if (activity != null) {
                    SharedPreferences vampPreference = activity.getSharedPreferences("jp.obnotia.vamp", 0);
                    SharedPreferences.Editor editor = vampPreference.edit();
                    if (editor != null) {
                        // Only the count and the start time change here, so these are the only two
                        // values persisted.
                        editor.putInt(prefixedKey("impression", locationId), frequencyCap.getImpressions());
                        editor.putLong(prefixedKey("frequencycap/starttime", locationId), frequencyCap.getStartTime());
                        editor.apply();
                    }
                }
            }
        }
    }

    /**
     * The state changes first, so listeners see IDLE before the ads are destroyed and the timers
     * cancelled.
     */
    private void reset() {
        changeState(VAMPState.IDLE);
        releaseAds();
        cancelTimers();
    }

    private void changeState(VAMPState nextState) {
        VAMPState prevState = state;

        // DO NOT change if before and after the vampState are the same.
        if (nextState == prevState) {
            return;
        }

        // Next vampState must be next to current vampState. Exception: IDLE
        if (nextState != VAMPState.IDLE && nextState.ordinal() != (prevState.ordinal() + 1)) {
            return;
        }

        // The listener runs before state is assigned, so inside onStateChanged the state field
        // still holds the old value.
        if (listener != null) {
            listener.onStateChanged(prevState, nextState);
        }

        state = nextState;
    }

    /**
     * The checks run in a fixed order and only the first failure is reported. For example, with a
     * null activity and no network, only the invalid-parameter error is sent.
     */
    private boolean checkPreconditions(Activity activity, String locationId) {
        AdEvent event = null;

        if (Build.VERSION.SDK_INT < VAMP.SupportedOSVersion()) {
            String errorMessage = "Supported API is " + VAMP.SupportedOSVersion() + " or higher.";
            Logger.error(errorMessage);
            event = new AdEvent(16, "VAMP", VAMPError.NOT_SUPPORTED_OS_VERSION,
                    new ErrorDetail().withMessage(errorMessage));
        } else if (activity == null) {
            String errorMessage = "VAMP must have activity instance.";
            Logger.error(errorMessage);
            event = new AdEvent(16, "VAMP", VAMPError.INVALID_PARAMETER,
                    new ErrorDetail().withMessage(errorMessage));
        } else if (activity.isFinishing()) {
            String errorMessage = "Parent activity of VAMP have finished.";
            Logger.error(errorMessage);
            event = new AdEvent(16, "VAMP", VAMPError.INVALID_PARAMETER,
                    new ErrorDetail().withMessage(errorMessage));
        } else if (activity.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED
                || activity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            String errorMessage = "android.permission.INTERNET or android.permission.ACCESS_NETWORK_STATE missing in AndroidManifest.";
            Logger.error(errorMessage);
            event = new AdEvent(16, "VAMP", VAMPError.SETTING_ERROR,
                    new ErrorDetail().withMessage(errorMessage)
            );
        } else if (!NetworkUtil.isConnected(activity)) {
            String errorMessage = "Need network connection.";
            Logger.error(errorMessage);
            event = new AdEvent(16, "VAMP", VAMPError.NEED_CONNECTION,
                    new ErrorDetail().withMessage(errorMessage));
        } else if (!AdvertisingIdLoader.isPlayServicesAvailable()) {
            String errorMessage = "Please get the Google Play services SDK to show ads.";
            Logger.error(errorMessage);
            event = new AdEvent(16, "VAMP", VAMPError.SETTING_ERROR,
                    new ErrorDetail().withMessage(errorMessage));
        } else if (locationId == null || locationId.isEmpty()) {
            String errorMessage = "locationId is not set.";
            Logger.error(errorMessage);
            event = new AdEvent(16, "VAMP", VAMPError.INVALID_PARAMETER,
                    new ErrorDetail().withMessage(errorMessage));
        }

        if (event != null) {
            handleEvent(event);
            return false;
        }

        return true;
    }

    /**
     * Builds the preference key as prefix, a dot, then the id. For example, "impression" and "abc"
     * give "impression.abc".
     */
    private static String prefixedKey(String prefix, String key) {
        return prefix + "." + key;
    }

    /**
     * Clamps the timeout to between 5 and 60 seconds. For example, 3 becomes 5, 100 becomes 60 and
     * 20 stays 20.
     */
    static void setMediationTimeout(int timeout) {
        mediationTimeout = Math.min(Math.max(5, timeout), 60);
    }

    /**
     * A null id is rejected and the previous locationId stays; any other id is trimmed, so " abc "
     * is stored as "abc".
     */
    final void setLocationId(String newLocationId) {
        if (newLocationId == null) {
            Logger.error("locationId is null.");
            return;
        }

        newLocationId = newLocationId.trim();
        this.locationId = newLocationId;

        if (activity != null ) {
            FrequencyCap frequencyCap = frequencyCaps.get(newLocationId);
            SharedPreferences vampPreference = activity.getSharedPreferences("jp.obnotia.vamp", 0);

            synchronized (frequencyCapLock) {
                // A cap entry is created for every location set here, so show and handleEvent find
                // an entry whenever an activity was present.
                if (frequencyCap == null) {
                    frequencyCap = new FrequencyCap();
                    frequencyCaps.put(newLocationId, frequencyCap);
                }

                if (vampPreference != null) {
                    // Nothing stored yet keeps the cap already set in memory.
                    int frequencyCapImpression = vampPreference.getInt(prefixedKey("frequencycap/impressions", newLocationId), frequencyCap.getImpressionLimit());
                    int frequencyCapTimeLimit = vampPreference.getInt(prefixedKey("frequencycap/timelimit", newLocationId), frequencyCap.getTimeLimit());
                    int impression = vampPreference.getInt(prefixedKey("impression", newLocationId), frequencyCap.getImpressions());
                    long frequencyCapStartTime = vampPreference.getLong(prefixedKey("frequencycap/starttime", newLocationId), frequencyCap.getStartTime());

                    frequencyCap.setImpressionLimit(frequencyCapImpression);
                    frequencyCap.setTimeLimit(frequencyCapTimeLimit);
                    frequencyCap.setImpressions(impression);
                    frequencyCap.setStartTime(frequencyCapStartTime);

                    new StringBuilder("VAMP Preference has been loaded. ")
                            .append("frequencyCapImpression:").append(frequencyCap.getImpressionLimit())
                            .append(" ")
                            .append("frequencyCapTimeLimit:").append(frequencyCap.getTimeLimit())
                            .append(" ")
                            .append("impression:").append(frequencyCap.getImpressions())
                            .append(" ")
                            .append("frequencyCapStartTime:").append(frequencyCap.getStartTime());
                    Logger.trace();
                }
            }
        }
    }

    /**
     * Replaces any previous candidates, then starts mediation from index 0. The timeout in
     * milliseconds is mediationTimeout * 1000, for example 15 * 1000 = 15000; the clamp keeps the
     * largest value at 60000.
     */
    private void onAdsReceived(MediationResponse r) {
        this.releaseAds();

        final ArrayList<AdNetworkInfo> adNetworks = r.getAdNetworks();

        adIndex = 0;

        long timeoutMillis = mediationTimeout * 1000;
        RewardedAd.EventListener adListener = new RewardedAd.EventListener() {
            @Override
            public void onEvent(AdEvent event) {
                handleEvent(event);
            }
        };

        ArrayList<String> adNetworkNameWithVersion = new ArrayList<>(adNetworks.size());
        ArrayList<String> vampMessages = new ArrayList<>(adNetworks.size());
        for (AdNetworkInfo adNetwork: adNetworks) {
            RewardedAd ad;
            try {
                ad = new RewardedAd.Builder(activity, adNetwork)
                        .setEventListener(adListener)
                        .setTimeout(timeoutMillis).build();
            } catch (RewardedAd.BuildErrorException e) {
                Logger.error(e.getMessage());
                // Skip ad networks whose ad could not be built.
                continue;
            }

            String adName = ad.getAdNetworkName();

            adNetworkNameWithVersion.add(AdNetworkInfo.nameWithVersion(adName, adNetwork.getVersion()));
            vampMessages.add("(" + adName + " weight:" + adNetwork.getWeight() + " ready:" + ad.isReady() + ")");
            this.ads.add(ad);
        }

        StringBuilder logs = new StringBuilder();
        // Builds one line such as "(A weight:3 ready:true),(B weight:1 ready:false)", with commas
        // only between entries.
        for (int i = 0, size = vampMessages.size(); i < size; i++) {
            logs.append(vampMessages.get(i));
            if (i < size - 1) {
                logs.append(",");
            }
        }

        Logger.debug(logs.toString());

        // loadAd(0) returns false only when every network failed to build, so ads is empty.
        if (!this.loadAd(adIndex)) {
            this.handleEvent(new AdEvent(16, "VAMP",
                    VAMPError.NO_ADSTOCK,
                    new ErrorDetail().withMessage("startMediation failed.")));
        }
    }

    /**
     * Returns false only when index is past the end of ads. An ad that is already ready triggers
     * the loaded path at once, without calling load.
     */
    private boolean loadAd(int index) {
        if (index >= this.ads.size()) {
            return false;
        }

        RewardedAd ad = this.ads.get(index);

        String adNetwork = ad.getAdNetworkName();
        Logger.info(String.format("Start loading %s. [%s]", adNetwork, ad.isReady() ? "READY" : "NOT READY"));

        AdEvent startLoadingEvent = new AdEvent(1, adNetwork);
        // The start-loading event is sent before the ready check, so the listener sees it even for
        // an ad that is already ready.
        this.handleEvent(startLoadingEvent);

        if (ad.isReady()) {
            this.handleEvent(new AdEvent(128, adNetwork));
            return true;
        }

        // Returns true whatever load returns; any later outcome arrives through the listener set
        // in onAdsReceived and goes to handleEvent.
        boolean loadSucceeded = ad.load();
        Logger.debug(String.format("Load %s. [%s]", adNetwork, loadSucceeded));
        return true;
    }

    /**
     * Can be called repeatedly; both fields are set to null after cancelling, so a second call
     * does nothing.
     */
    private void cancelTimers() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }

        if (this.expirationTask != null) {
            this.expirationTask.cancel();
            this.expirationTask = null;
        }
    }

    private Timer timer = null;
    private ExpirationTimerTask expirationTask = null;

    /**
     * Any previous countdown is cancelled first, so only one expiry task is pending at a time. The
     * delay is 3,300,000 ms, which is 55 minutes.
     */
    private void startExpirationTimer() {
        this.cancelTimers();

        this.timer = AdNetworkInfo.renewTimer(this.timer);
        this.expirationTask = new ExpirationTimerTask(this);
        this.timer.schedule(this.expirationTask, 3300000L);
    }

    /**
     * Holds the manager only through a weak reference, so a pending timer does not keep a
     * discarded manager alive.
     */
    private static class ExpirationTimerTask extends TimerTask {

        private WeakReference<VAMPManager> managerRef;
        /**
         * Handler() binds to the looper of the thread that builds the task, which is the thread
         * that called startExpirationTimer.
         */
        private Handler handler = new Handler();

        ExpirationTimerTask(VAMPManager manager) {
            this.managerRef = new WeakReference<>(manager);
        }

        @Override
        public void run() {
            // Timer runs this on its own background thread, so the work is posted back to the
            // handler's thread before handleEvent is called.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    VAMPManager manager = managerRef.get();
                    if (manager != null) {
                        Logger.debug("Expired.");
                        manager.handleEvent(new AdEvent(32, "VAMP"));
                    }
                    // Cancels itself after one run, so the task never fires a second time.
                    ExpirationTimerTask.this.cancel();
                }
            });
        }
    }

}
