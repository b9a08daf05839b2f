/*
 * Connects a rewarded-ad adapter to the Tapjoy SDK, calling it only through reflection, so the app
 * links without the SDK and isSdkAvailable reports whether it is present. setup picks one of two
 * connectors: TapjoySimpleConnector uses connect, isConnected and getPlacement, while
 * TapjoyLimitedConnector uses limitedConnect, isLimitedConnected and getLimitedPlacement. Each
 * connector creates and caches a single placement object. connect passes the activity and privacy
 * settings to the SDK, then either connects or requests content. SDK callbacks return through
 * dynamic proxies whose handlers switch on the callback method name, ignore callbacks for other
 * placement names, and turn the rest into AdEvent codes and error reports. setup must run before
 * any method that touches connector.
 */
package jp.obnotia.vamp.mediation.adnw;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;

import jp.obnotia.vamp.VAMP;
import jp.obnotia.vamp.VAMPError;
import jp.obnotia.vamp.VAMPPrivacySettings;
import jp.obnotia.vamp.AdEvent;
import jp.obnotia.vamp.util.ErrorDetail;
import jp.obnotia.vamp.util.Logger;

import org.json.JSONObject;

/**
 * Lifecycle overrides of RewardedAd, all routed through the connector chosen in setup, plus three
 * proxy handlers that turn SDK callbacks into events.
 */
public class TapjoyMediation extends RewardedAd {

    /**
     * App id from setup with surrounding whitespace trimmed; both connectors pass it as the key to
     * connect or limitedConnect.
     */
    private String sdkKey;
    /**
     * Placement name read from params in setup and trimmed; used to fetch the placement and to
     * filter every placement and video callback by TJPlacement.getName.
     */
    private String placement;

    /**
     * Null until setup runs, so every method that calls the connector depends on setup having run
     * first.
     */
    private ITapjoyConnector connector;

    /**
     * Delegates so the check matches the connection style: Tapjoy.isConnected for the simple
     * connector, isLimitedConnected for the limited one.
     */
    private boolean checkConnected() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        return connector.isConnected();
    }

    /**
     * Fetching through the connector creates and caches the placement on first use, so this call
     * can itself register the placement listener. A null placement is logged and counts as no
     * content.
     */
    private boolean hasContent() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {

        Object placementInstance = connector.getPlacement();

        if (placementInstance != null) {
            // The reflective result is a boxed Boolean, unboxed by the cast.
            return (boolean) Class.forName("com.tapjoy.TJPlacement")
                    .getMethod("isContentAvailable")
                    .invoke(placementInstance);
        }

        Logger.info(formatLog("current placement is null.", (Object[]) null));
        return false;
    }

    /**
     * Callers are connect, when already connected without content, and TJConnectListenerHandler on
     * onConnectSuccess; the outcome comes back through TJPlacementListenerHandler as
     * onRequestSuccess or onRequestFailure.
     */
    private void requestContent() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {

        Object placementInstance = connector.getPlacement();

        if (placementInstance != null) {
            Class<?> placementClass = Class.forName("com.tapjoy.TJPlacement");
            placementClass.getMethod("requestContent").invoke(placementInstance);
        } else {
            Logger.error(formatLog("request error. placement is null.", (Object[]) null));
        }
    }

    /**
     * Stores the keys and picks the connector; getAdapterName and the log line at the end depend
     * on that choice, so the order matters.
     */
    @Override
    final void setup(String appId, JSONObject params) {

        this.sdkKey = appId;
        this.placement = params.optString("placement");

        //認証に使用するワードからtrimを使用して空白文字を削除する //
        if (this.sdkKey != null) this.sdkKey = this.sdkKey.trim();
        // The SDK receives these values as given, so stray spaces around the key or the placement
        // name are removed before use.
        if (this.placement != null) this.placement = this.placement.trim();

        // optBoolean yields false when the key is absent. For example, params with
        // "limitedConnect": true gives TapjoyLimitedConnector, and params without the key give
        // TapjoySimpleConnector.
        if (params.optBoolean("limitedConnect")) {
            formatLog("LimitedConnect.", (Object[]) null);
            Logger.flush();
            this.connector = new TapjoyLimitedConnector();
        } else {
            formatLog("SimpleConnect.", (Object[]) null);
            Logger.flush();
            this.connector = new TapjoySimpleConnector();
        }

        // Runs after the connector is set because getAdapterName reads it, giving "Tapjoy_c" for
        // the limited connector.
        Logger.info(getAdapterName() + " SDK ver." + getSdkVersion());
    }

    @Override
    final boolean isSdkAvailable() {
        try {
            Class.forName("com.tapjoy.Tapjoy");
            Class.forName("com.tapjoy.TapjoyConnectFlag");
            Class.forName("com.tapjoy.TJPlacementVideoListener");
            Class.forName("com.tapjoy.TJConnectListener");
            Class.forName("com.tapjoy.TJPlacement");
            Class.forName("com.tapjoy.TJPlacementListener");
            Class.forName("com.tapjoy.TJError");
        } catch (ClassNotFoundException e) {
            return false;
        }
        return true;
    }

    @Override
    final boolean isOsSupported() {
        // The adapter reports support only from Android API level 14 upward.
        return Build.VERSION.SDK_INT >= 14;
    }

    /**
     * The order is: hand the activity to the SDK, push consent, push the consent-age flag, then
     * connect or request content. Returns true unless one of the unguarded reflective calls
     * throws.
     */
    @Override
    final boolean connect() throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {

        //Activityによる広告の表示。 //
        Class<?> tapjoyClass = Class.forName("com.tapjoy.Tapjoy");
        // setActivity is static, so the receiver is null. The SDK gets the activity before any
        // connect or content request.
        tapjoyClass.getMethod("setActivity", Activity.class).invoke(null, activity);

        //同意状態(Consent)//
        if (VAMPPrivacySettings.getConsentStatus() != VAMPPrivacySettings.ConsentStatus.UNKNOWN) {

            // Consent errors are caught and logged so that connecting still goes ahead.
            try {
                Method method = tapjoyClass.getMethod("setUserConsent", String.class);


                // ACCEPTED sends "1"; any other known status sends "0"; UNKNOWN sends nothing.
                if (VAMPPrivacySettings.getConsentStatus() == VAMPPrivacySettings.ConsentStatus.ACCEPTED) {
                    method.invoke(null, "1");
                    formatLog("setUserConsent(1)", (Object[]) null);
                } else {
                    method.invoke(null, "0");
                    formatLog("setUserConsent(0)", (Object[]) null);
                }

                Logger.flush();
            } catch (Exception e) {

                Logger.error(formatLog(e.getMessage(), (Object[]) null));
            }

        }

        //同意年齢(Consent Age)//
        if (VAMPPrivacySettings.underAgeOfConsent() != VAMPPrivacySettings.UnderAgeOfConsent.UNKNOWN) {
            try {
                Method consentAgeMethod = tapjoyClass.getMethod("belowConsentAge", boolean.class);
                boolean isChildDirected;
                isChildDirected = getBoolean();

                consentAgeMethod.invoke(null, isChildDirected);
                formatLog("belowConsentAge(" + isChildDirected + ")", (Object[]) null);
                Logger.flush();
            } catch (Exception e) {
                Logger.error(formatLog(e.getMessage(), (Object[]) null));

            }
        } else {
            try {
                Method consentAgeMethod = tapjoyClass.getMethod("belowConsentAge", boolean.class);
                boolean isChildDirected;
                isChildDirected = VAMPPrivacySettings.isChildDirected();

                consentAgeMethod.invoke(null, isChildDirected);
                formatLog("belowConsentAge(" + isChildDirected + ")", (Object[]) null);
                Logger.flush();
            } catch (Exception e) {
                Logger.error(formatLog(e.getMessage(), (Object[]) null));
            }
        }


        // If already connected, content is requested only when none is available. If not
        // connected, connector.connect is called, and its onConnectSuccess callback requests
        // content later.
        if (checkConnected()) {
            formatLog("isConnected:true", (Object[]) null);
            Logger.flush();
            if (!hasContent()) {
                formatLog("isContentAvailable:false", (Object[]) null);
                Logger.flush();
                requestContent();
            }
        } else {
            this.connector.connect();
        }

        return true;
    }

    /**
     * True only when underAgeOfConsent is TRUE; any other value gives false.
     */
    private boolean getBoolean() {
        boolean isChildDirected;
        if (VAMPPrivacySettings.underAgeOfConsent() == VAMPPrivacySettings.UnderAgeOfConsent.TRUE) {
            isChildDirected = true;
        } else {
            isChildDirected = false;
        }
        return isChildDirected;
    }

    /**
     * Ready only when the SDK is connected, content is available and the content is ready. The &&
     * short-circuits, so hasContent is not called while disconnected.
     */
    @Override
    final boolean isReady() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {

        if (checkConnected() && hasContent()) {

            Object placementInstance = connector.getPlacement();
            boolean isContentReady = false;

            if (placementInstance != null) {
                Class<?> placementClass = Class.forName("com.tapjoy.TJPlacement");
                isContentReady = (boolean) placementClass.getMethod("isContentReady").invoke(placementInstance);
            } else {
                Logger.info(formatLog("current placement is null.", (Object[]) null));
            }


            if (isContentReady) {
                return true;
            }
        }
        return false;
    }

    /**
     * A new video-listener proxy is set on the cached placement before showContent, so start,
     * complete and error callbacks for this showing reach TJPlacementVideoListenerHandler.
     */
    @Override
    final void show() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {

        Class<?> placementClass = Class.forName("com.tapjoy.TJPlacement");

        Class listenerClass = Class.forName("com.tapjoy.TJPlacementVideoListener");
        Object placementInstance = connector.getPlacement();
        placementClass.getMethod("setVideoListener", listenerClass).invoke(placementInstance, createProxy(listenerClass, new TJPlacementVideoListenerHandler()));
        placementClass.getMethod("showContent").invoke(placementInstance);

    }

    /**
     * Nothing is freed here; the connector and its cached placement stay in place.
     */
    @Override
    final void release() {

    }

    @Override
    public final String getAdapterName() {

        if (this.connector instanceof TapjoyLimitedConnector) {
            return "Tapjoy_c";
        }
        return "Tapjoy";
    }

    /**
     * Returns an empty string if the SDK lookup or call throws; the exception message is logged.
     */
    @Override
    public final String getSdkVersion() {
        String version = "";
        try {
            Class<?> tapjoyClass = Class.forName("com.tapjoy.Tapjoy");
            version = (String) tapjoyClass.getMethod("getVersion").invoke(null);
        } catch (Exception e) {
            formatLog(e.getMessage(), (Object[]) null);
            Logger.flush();
        }
        return version;
    }

    /**
     * Separates the two connection styles so the outer methods can check the connection and fetch
     * the placement without knowing which style is active.
     */
    interface ITapjoyConnector {
        void connect() throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException;

        boolean isConnected() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException;

        Object getPlacement() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException;
    }

    /**
     * Standard connection: Tapjoy.connect with a flags table, and placements from
     * Tapjoy.getPlacement.
     */
    class TapjoySimpleConnector implements ITapjoyConnector {

        /**
         * Explicit reference to the outer instance, used for formatLog and the configured
         * placement name.
         */
        private TapjoyMediation mediation = TapjoyMediation.this;

        /**
         * Cached placement; created on the first getPlacement call and reused after that.
         */
        private Object placement;

        @Override
        public final void connect() throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {

            Class<?> connectFlagClass = Class.forName("com.tapjoy.TapjoyConnectFlag");
            Class<?> tapjoyClass = Class.forName("com.tapjoy.Tapjoy");
            Class<?> connectListenerClass = Class.forName("com.tapjoy.TJConnectListener");

            // The flag key comes from the static ENABLE_LOGGING field, and its value is
            // debugEnabled as a string, "true" or "false".
            String key = (String) connectFlagClass.getField("ENABLE_LOGGING").get(null);
            Hashtable<String, Object> params = new Hashtable<String, Object>();
            params.put(key, Boolean.toString(debugEnabled));

            Method method = tapjoyClass.getMethod("connect", Context.class, String.class, Hashtable.class, connectListenerClass);
            mediation.formatLog("call connect.", (Object[]) null);
            Logger.flush();
            // The activity serves as the Context. The listener proxy sends onConnectSuccess and
            // onConnectFailure to TJConnectListenerHandler.
            method.invoke(null, activity, sdkKey, params, createProxy(connectListenerClass, new TJConnectListenerHandler()));
        }

        @Override
        public final boolean isConnected() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {

            Class<?> tapjoyClass = Class.forName("com.tapjoy.Tapjoy");
            return (boolean) tapjoyClass.getMethod("isConnected").invoke(null);
        }

        @Override
        public final Object getPlacement() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {

            Class<?> tapjoyClass = Class.forName("com.tapjoy.Tapjoy");

            // Created only once, so the placement listener, mediation name and adapter version are
            // registered a single time per connector.
            if (this.placement == null) {
                Class<?> placementListenerClass = Class.forName("com.tapjoy.TJPlacementListener");
                this.placement = tapjoyClass.getMethod("getPlacement", String.class, placementListenerClass).invoke(
                        null,
                        mediation.placement,
                        createProxy(placementListenerClass, new TJPlacementListenerHandler()));
                Class<?> placementClass = Class.forName("com.tapjoy.TJPlacement");
                placementClass.getMethod("setMediationName", String.class).invoke(this.placement, "ad-generation");
                mediation.formatLog("setMediationName(ad-generation)", (Object[]) null);
                Logger.flush();
                placementClass.getMethod("setAdapterVersion", String.class).invoke(this.placement, VAMP.SDKVersion());
                mediation.formatLog("setAdapterVersion(" + VAMP.SDKVersion() + ")", (Object[]) null);
                Logger.flush();
            }

            return this.placement;
        }
    }

    /**
     * Handles video callbacks for the placement being shown. Only onVideoStart, onVideoComplete
     * and onVideoError have effects; other names are logged and ignored.
     */
    private class TJPlacementVideoListenerHandler implements InvocationHandler {
        private TapjoyMediation mediation = TapjoyMediation.this;

        @Override
        public Object invoke(Object object, Method method, Object[] args) {

            String methodName = method.getName();

            // Each callback is logged with its arguments before any filtering.
            Logger.info(mediation.formatLog(String.format("%s called.", methodName), args));

            switch (methodName) {

                case "onVideoStart":
                    String placementName;
                    try {
                        // The first argument is the TJPlacement, and its name is compared with the
                        // configured placement so callbacks for other placements are dropped.
                        Object placementInstance = args[0];
                        Class<?> placementClass = Class.forName("com.tapjoy.TJPlacement");
                        placementName = (String) placementClass.getMethod("getName").invoke(placementInstance);

                        if (!placementName.equals(mediation.placement)) {
                            mediation.formatLog("pName:" + placementName + " placementName:" + mediation.placement + " not equal.", (Object[]) null);
                            Logger.flush();
                            return null;
                        }
                    } catch (Exception e) {
                        mediation.reportError(methodName, VAMPError.ADNETWORK_ERROR, "", e.getMessage());
                        Logger.error(mediation.formatLog(e.getMessage(), (Object[]) null));
                        return null;
                    }

                    // initialVideoStart acts as a one-shot flag. The first matching start clears
                    // it, notifies onVideoStarted and sends event 64; a later start while it is
                    // false is reported as an error and sends nothing.
                    if (initialVideoStart) {
                        initialVideoStart = false;
                        mediation.onVideoStarted();
                        mediation.sendEvent(new AdEvent(64, mediation.getAdapterName()));
                    } else {
                        mediation.reportError(methodName, VAMPError.ADNETWORK_ERROR, "", "initialVideoStart is false.");
                        mediation.formatLog("initialVideoStart is false.", (Object[]) null);
                        Logger.flush();
                        return null;
                    }
                    break;

                case "onVideoComplete":
                    try {
                        Object placementInstance = args[0];
                        Class<?> placementClass = Class.forName("com.tapjoy.TJPlacement");
                        placementName = (String) placementClass.getMethod("getName").invoke(placementInstance);

                        if (!placementName.equals(mediation.placement)) {
                            mediation.formatLog("pName:" + placementName + " placementName:" + mediation.placement + " not equal.", (Object[]) null);
                            Logger.flush();
                            return null;
                        }
                    } catch (Exception e) {
                        mediation.reportError(methodName, VAMPError.ADNETWORK_ERROR, "", e.getMessage());
                        Logger.error(mediation.formatLog(e.getMessage(), (Object[]) null));
                        return null;
                    }
                    // Same one-shot handling as the start callback: the first matching completion
                    // clears initialVideoComplete, calls onVideoCompleted and sends event 4;
                    // repeats are reported as errors.
                    if (initialVideoComplete) {
                        initialVideoComplete = false;
                        mediation.onVideoCompleted();
                        mediation.sendEvent(new AdEvent(4, mediation.getAdapterName()));
                    } else {
                        mediation.reportError(methodName, VAMPError.ADNETWORK_ERROR, "", "initialVideoComplete is false.");
                        mediation.formatLog("initialVideoComplete is false.", (Object[]) null);
                        Logger.flush();
                        return null;
                    }
                    break;

                case "onVideoError":
                    try {
                        Object placementInstance = args[0];
                        Class<?> placementClass = Class.forName("com.tapjoy.TJPlacement");
                        placementName = (String) placementClass.getMethod("getName").invoke(placementInstance);

                        if (!placementName.equals(mediation.placement)) {
                            mediation.formatLog("pName:" + placementName + " placementName:" + mediation.placement + " not equal.", (Object[]) null);
                            Logger.flush();
                            return null;
                        }
                    } catch (Exception e) {
                        mediation.reportError(methodName, VAMPError.ADNETWORK_ERROR, "", e.getMessage());
                        Logger.error(mediation.formatLog(e.getMessage(), (Object[]) null));
                        return null;
                    }
                    VAMPError vampError = VAMPError.ADNETWORK_ERROR;
                    // The second argument is the SDK's error message. The report adds both
                    // one-shot flags to help show how far playback got.
                    String errorMsg = (String) args[1];
                    mediation.reportError(methodName, vampError, "", errorMsg + "initialVideoStart:" + initialVideoStart + " initialVideoComplete:" + initialVideoComplete);

                    // The event code depends on whether a retry is allowed: 16 if isRetryable,
                    // otherwise 256.
                    int status = mediation.isRetryable() ? 16 : 256;

                    mediation.sendEvent(new AdEvent(status, mediation.getAdapterName(), vampError));
                    break;

                default:
                    break;
            }
            return null;

        }
    }

    /**
     * Limited connection: limitedConnect without a flags table, and placements from
     * Tapjoy.getLimitedPlacement. Placement caching works as in the simple connector.
     */
    class TapjoyLimitedConnector implements ITapjoyConnector {

        private TapjoyMediation mediation = TapjoyMediation.this;

        private Object placement;

        @Override
        public final void connect() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Class<?> tapjoyClass = Class.forName("com.tapjoy.Tapjoy");
            Class<?> connectListenerClass = Class.forName("com.tapjoy.TJConnectListener");
            // SDK debug mode is set only when debugEnabled is true; when it is false, the SDK's
            // default is left as it is.
            if (debugEnabled) {
                tapjoyClass.getMethod("setDebugEnabled", boolean.class).invoke(null, debugEnabled);
                mediation.formatLog("setDebugEnabled(" + debugEnabled + ")", (Object[]) null);
                Logger.flush();
            }
            mediation.formatLog("call limitedConnect.", (Object[]) null);
            Logger.flush();
            // Static call with the activity as Context; connect results go to
            // TJConnectListenerHandler as in the simple connector.
            tapjoyClass.getMethod("limitedConnect", Context.class, String.class, connectListenerClass).invoke(null, activity, sdkKey, createProxy(connectListenerClass, new TJConnectListenerHandler()));
        }

        @Override
        public final boolean isConnected() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {

            Class<?> tapjoyClass = Class.forName("com.tapjoy.Tapjoy");
            return (boolean) tapjoyClass.getMethod("isLimitedConnected").invoke(null);
        }

        @Override
        public final Object getPlacement() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {

            Class<?> tapjoyClass = Class.forName("com.tapjoy.Tapjoy");

            if (this.placement == null) {
                Class<?> placementlistenerClass = Class.forName("com.tapjoy.TJPlacementListener");
                // The placement listener proxy sends content and request callbacks to
                // TJPlacementListenerHandler, the same handler the simple connector uses.
                this.placement = tapjoyClass.getMethod("getLimitedPlacement", String.class, placementlistenerClass).invoke(
                        null,
                        mediation.placement,
                        createProxy(placementlistenerClass, new TJPlacementListenerHandler()));
                Class<?> placementClass = Class.forName("com.tapjoy.TJPlacement");
                placementClass.getMethod("setMediationName", String.class).invoke(this.placement, "ad-generation");
                mediation.formatLog("setMediationName(ad-generation)", (Object[]) null);
                Logger.flush();
                placementClass.getMethod("setAdapterVersion", String.class).invoke(this.placement, VAMP.SDKVersion());
                mediation.formatLog("setAdapterVersion(" + VAMP.SDKVersion() + ")", (Object[]) null);
                Logger.flush();
            }

            return this.placement;
        }
    }

    /**
     * Turns connect results into a content request on success, or into an error report and event
     * on failure.
     */
    private class TJConnectListenerHandler implements InvocationHandler {
        private TapjoyMediation mediation = TapjoyMediation.this;

        @Override
        public Object invoke(Object unused, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {

            String methodName = method.getName();

            Logger.info(mediation.formatLog(String.format("%s called.", methodName), args));

            switch (methodName) {

                case "onConnectSuccess":
                    // Success starts the content request through the outer requestContent, which
                    // fetches or creates the placement through the active connector.
                    requestContent();
                    break;

                case "onConnectFailure":
                    // Starts at 16 (retryable) and becomes 256 when isRetryable is false, as in
                    // the video error path.
                    int state = 16;
                    if (!mediation.isRetryable()) {
                        state = 256;
                    }
                    VAMPError vampError = VAMPError.ADNETWORK_ERROR;
                    mediation.reportError(methodName, vampError, "", "");
                    mediation.sendEvent(new AdEvent(state, mediation.getAdapterName(), vampError));
                    break;

                default:
                    break;
            }

            return null;
        }
    }

    /**
     * Handles placement callbacks. After the placement-name filter, each handled callback becomes
     * an event or error report.
     */
    private class TJPlacementListenerHandler implements InvocationHandler {

        private TapjoyMediation mediation = TapjoyMediation.this;

        @Override
        public Object invoke(Object unused, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            String placementName;
            String methodName = method.getName();

            Logger.info(mediation.formatLog(String.format("%s called.", methodName), args));

            switch (methodName) {

                // Content is loaded and matches the configured placement, so event 128 is sent.
                case "onContentReady"://広告取得時//
                    try {
                        Object placementInstance = args[0];
                        Class<?> placementClass = Class.forName("com.tapjoy.TJPlacement");
                        placementName = (String) placementClass.getMethod("getName").invoke(placementInstance);

                        if (!placementName.equals(mediation.placement)) {
                            mediation.formatLog("pName:" + placementName + " placementName:" + mediation.placement + " not equal.", (Object[]) null);
                            Logger.flush();
                            return null;
                        }
                    } catch (Exception e) {
                        mediation.reportError(methodName, VAMPError.ADNETWORK_ERROR, "", e.getMessage());
                        Logger.error(mediation.formatLog(e.getMessage(), (Object[]) null));
                        return null;
                    }
                    mediation.sendEvent(new AdEvent(128, mediation.getAdapterName()));
                    break;

                case "onRequestSuccess":
                    try {
                        Object placementInstance = args[0];
                        Class<?> placementClass = Class.forName("com.tapjoy.TJPlacement");
                        placementName = (String) placementClass.getMethod("getName").invoke(placementInstance);

                        if (!placementName.equals(mediation.placement)) {
                            mediation.formatLog("pName:" + placementName + " placementName:" + mediation.placement + " not equal.", (Object[]) null);
                            Logger.flush();
                            return null;
                        }
                    } catch (Exception e) {
                        mediation.reportError(methodName, VAMPError.ADNETWORK_ERROR, "", e.getMessage());
                        Logger.error(mediation.formatLog(e.getMessage(), (Object[]) null));
                        return null;
                    }

                    // A successful request with no content available ends as NO_ADSTOCK with event
                    // 256. When content is available, nothing is sent here and the flow waits for
                    // onContentReady.
                    if (!hasContent()) {
                        mediation.formatLog("isContentAvailable is false.", (Object[]) null);
                        Logger.flush();
                        mediation.reportError(methodName, VAMPError.NO_ADSTOCK, "", "isContentAvailable is false.");
                        mediation.sendEvent(new AdEvent(256, mediation.getAdapterName(), VAMPError.NO_ADSTOCK));
                    }
                    break;

                case "onRequestFailure"://広告取得失敗時//
                    // Defaults used when the error object's fields cannot be read, in which case
                    // the detail reads "(0)" followed by an empty message.
                    String errorMessage = "";
                    int errorCode = 0;
                    try {
                        Object placementInstance = args[0];
                        Class<?> placementClass = Class.forName("com.tapjoy.TJPlacement");
                        placementName = (String) placementClass.getMethod("getName").invoke(placementInstance);

                        if (!placementName.equals(mediation.placement)) {
                            mediation.formatLog("pName:" + placementName + " placementName:" + mediation.placement + " not equal.", (Object[]) null);
                            Logger.flush();
                            return null;
                        }
                    } catch (Exception e) {
                        mediation.reportError(methodName, VAMPError.ADNETWORK_ERROR, "", e.getMessage());
                        Logger.error(mediation.formatLog(e.getMessage(), (Object[]) null));
                        return null;
                    }
                    try {
                        Class<?> errorClass = Class.forName("com.tapjoy.TJError");

                        Object errorInstance = args[1];
                        Class<?> cls = errorInstance.getClass();
                        // The public code and message fields are read reflectively only when this
                        // class check passes. Any failure is logged and the defaults stay.
                        if (cls.isAssignableFrom(errorClass)) {
                            Field errorCodeField = errorClass.getField("code");
                            Field errorMessageField = errorClass.getField("message");
                            errorCode = errorCodeField.getInt(errorInstance);
                            errorMessage = (String) errorMessageField.get(errorInstance);
                        }
                    } catch (Exception e) {
                        Logger.error(mediation.formatLog(e.getMessage(), (Object[]) null));
                    }


                    Logger.info(mediation.formatLog("Tapjoy error code:" + errorCode + " error message:" + errorMessage, (Object[]) null));
                    mediation.reportError(methodName, VAMPError.ADNETWORK_ERROR, String.valueOf(errorCode), errorMessage);

                    // The detail joins the code in parentheses with the message. For example, code
                    // 5 with message "x" gives "(5)x".
                    mediation.sendEvent(new AdEvent(256, mediation.getAdapterName(), VAMPError.ADNETWORK_ERROR, new ErrorDetail().build("(" + errorCode + ")" + errorMessage)));
                    break;

                // The user closed the content for the configured placement, so event 8 is sent.
                case "onContentDismiss":
                    try {
                        Object placementInstance = args[0];
                        Class<?> placementClass = Class.forName("com.tapjoy.TJPlacement");
                        placementName = (String) placementClass.getMethod("getName").invoke(placementInstance);

                        if (!placementName.equals(mediation.placement)) {
                            mediation.formatLog("pName:" + placementName + " placementName:" + mediation.placement + " not equal.", (Object[]) null);
                            Logger.flush();
                            return null;
                        }
                    } catch (Exception e) {
                        mediation.reportError(methodName, VAMPError.ADNETWORK_ERROR, "", e.getMessage());
                        Logger.error(mediation.formatLog(e.getMessage(), (Object[]) null));
                        return null;
                    }
                    mediation.sendEvent(new AdEvent(8, mediation.getAdapterName()));
                    break;

                default:
                    break;
            }
            return null;
        }
    }
}
