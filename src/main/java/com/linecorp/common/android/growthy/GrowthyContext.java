/*
 * Holds the shared state of one tracking instance and passes events through an Otto bus to the
 * server communicator and any registered manager. postGrowthyEvent gates start events on user id
 * and login rules and renews the session id; on stop it drains queued purchase objects into
 * purchase events. canSendLog and canSendLogWithLoginType decide, per event type, from the start
 * flag, logging option, tracking flag and login type. Play and return times use a finish timestamp
 * kept in shared preferences, and network tasks run on one background thread.
 */
package com.linecorp.common.android.growthy;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class GrowthyContext {
    public static final String TAG = GrowthyContext.class.getSimpleName();
    public static final String DEFAULT_MARKET_CODE = "gp";

    public Context mAndroidContext;
    public String mAndroidId;
    public Bus mEventBus;
    public ExecutorService mExecutorService;

    public String mAppId;
    public String mMarketCode;
    public int mInstanceTime;
    public String mInstanceID;
    public String mSessionID;
    /**
     * mSessionIndex goes up once per start that passes the user-id check; mSequenceIndex numbers
     * log ids and is never reset here.
     */
    public AtomicInteger mSessionIndex;
    public AtomicInteger mSequenceIndex;
    public GrowthyIABEventManager mIABEventManager;
    /**
     * LinkedList is not thread-safe, so every access in this class synchronizes on the queue
     * object itself.
     */
    public Queue<JSONObject> mQueuePurchaseLog;
    /**
     * Set only by getReturnTime; until then getPlayTime returns 0.
     */
    public Calendar mPlayStartTime;
    public String mUserId;
    public boolean mTrackAllUser;
    public GrowthyManager.LoginType mLoginType = GrowthyManager.LoginType.BEFORE_LOGIN;
    public ServerCommunicater mServerCommunicator;
    /**
     * 62-character alphabet from which randomString draws.
     */
    public static String letters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    public AdvertisingInfo mAdvertisingInfo;
    public boolean mStarted = false;
    public GrowthyManager.GrowthyLoggingOption mLoggingOption;
    public boolean mFirstExecuted;


    public GrowthyContext(Context context, String appId, GrowthyManager.GrowthyPhase phase, boolean trackAllUser,
                          GrowthyManager.GrowthyLoggingOption loggingOption) {
        mAndroidContext = context;
        mAndroidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        mQueuePurchaseLog = new LinkedList<>();
        // ThreadEnforcer.ANY lets post and register be called from any thread.
        mEventBus = new Bus(ThreadEnforcer.ANY);
        // A single worker thread, so submitted network tasks run one at a time in submission
        // order.
        mExecutorService = Executors.newSingleThreadExecutor();
        mAppId = appId;
        mMarketCode = DEFAULT_MARKET_CODE;
        mTrackAllUser = trackAllUser;
        mLoggingOption = loggingOption;
        mAdvertisingInfo = new AdvertisingInfo("", false);

        if (TextUtils.isEmpty(mMarketCode)) {
            GLog.d(TAG, "market.code is null, so set gp (dafault value)");
            mMarketCode = DEFAULT_MARKET_CODE;
        }

        // Must come after mAndroidContext is set, because it reads shared preferences through
        // getApplicationContext.
        mFirstExecuted = checkFirstExecuted();

        mServerCommunicator = new ServerCommunicater(phase, this);
        mSessionIndex = new AtomicInteger(0);
        mSequenceIndex = new AtomicInteger(0);
        // Whole epoch seconds; generateSessionId subtracts it and reads mSessionIndex, so both
        // must be set before the session id is built. Example instance id: time 1000 gives
        // 1000-aZ3k.
        mInstanceTime = (int) (System.currentTimeMillis() / 1000);
        mInstanceID = String.format(Locale.ENGLISH, "%d-%s", mInstanceTime, randomString(4));
        // Initial id has index 0 and elapsed time 0, such as 0-0-Qx7b; a start that passes the
        // user-id check replaces it.
        mSessionID = generateSessionId();
        mIABEventManager = new GrowthyIABEventManager(mAndroidContext);
        mEventBus.register(mServerCommunicator);
    }

    /**
     * Returns true only on the first run: an empty store reads 0, so the current epoch millis are
     * written and true is returned; any later positive value yields false.
     */
    private boolean checkFirstExecuted() {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("GROWTHY_COMMON_SHARED_PREFERENCE", Context.MODE_PRIVATE);
        long firstExecuteTime = pref.getLong("GROWTHY_Key_First_Execute_Time", 0);

        if (firstExecuteTime > 0) {
            GLog.d(TAG, "first exection time : "+ new Date(firstExecuteTime));
            return false;
        } else {
            GLog.d(TAG, "first exection");
            SharedPreferences.Editor edt = pref.edit();
            edt.putLong("GROWTHY_Key_First_Execute_Time", new Date().getTime());
            edt.apply();

            return true;
        }
    }

    /**
     * Any exception from UUID.fromString counts as not a UUID.
     */
    private boolean checkIsUuid(String uuidString) {
        try {
            UUID.fromString(uuidString);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Format is index-elapsed-random, with elapsed seconds since instance creation. Example: index
     * 2, instance time 1000, now 1090 gives 2-90- plus four random characters.
     */
    private String generateSessionId() {
        int sessionTime = (int) (System.currentTimeMillis() / 1000) - mInstanceTime;
        StringBuilder sessionID = new StringBuilder();

        sessionID.append(mSessionIndex);
        sessionID.append("-");
        sessionID.append(sessionTime);
        sessionID.append("-");
        sessionID.append(randomString(4));

        return sessionID.toString();
    }

    /**
     * Uses a new Random per call and picks len characters from letters; collisions between results
     * are possible.
     */
    private String randomString(int len){
        StringBuffer sf = new StringBuffer();
        Random rnd = new Random();

        for(int i = 0; i < len; i++){
            sf.append(letters.charAt(rnd.nextInt(letters.length())));
        }

        return sf.toString();
    }

    public String getAndroidId() {
        return mAndroidId;
    }

    public Context getApplicationContext() {
        return mAndroidContext;
    }

    public void setApplicationContext(Context context) {
        mAndroidContext = context;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getMarketCode() {
        return mMarketCode;
    }

    public String getInstanceID() {
        return mInstanceID;
    }

    /**
     * The counter is incremented before use, so the first id is 1-xxxx, and concurrent callers get
     * distinct numbers.
     */
    public String getLogID() {
        return mSequenceIndex.incrementAndGet() + "-" + randomString(4);
    }

    public String getSessionID() {
        return mSessionID;
    }

    public boolean isFirstExecuted() {
        return mFirstExecuted;
    }

    /**
     * Only start and stop events get extra handling; every other event is posted to the bus as is.
     */
    public void postGrowthyEvent(GrowthyEvent event) {
        if (event instanceof GrowthyStartEvent) {
            if (mStarted) {
                GLog.d(TAG, "Already Started.");
                return;
            }

            if (TextUtils.isEmpty(mUserId)) {
                GLog.d(TAG, "UserID is Empty. Cannot start GROWTHY.");
                return;
            }

            GLog.d(TAG, "GROWTHY Start.");

            // The session is renewed before the login check, so a start refused below still
            // consumes a new session id.
            mSessionIndex.incrementAndGet();
            mSessionID = generateSessionId();

            // Purchase tracking runs even when the start is then refused by the login rules.
            trackInAppPurchase();

            // When refused, the start event is not posted and mStarted stays false, so later
            // canSendLog calls keep returning false.
            if (!canSendLogWithLoginType(GrowthyEvent.Type.START)) {
                return ;
            }

            setStarted(true);
        }

        // Otto delivers to registered subscribers synchronously on the calling thread.
        mEventBus.post(event);

        if (event instanceof GrowthyStopEvent) {
            GLog.d(TAG, "GROWTHY Stop.");

            // The flush runs after the stop event is posted but while mStarted is still true, so
            // canSendLog still passes for the purchase events it posts.
            flushPurchaseQueue();
            setStarted(false);
        }
    }

    public void registerGrowthyManager(GrowthyOnlineManager onlineManager) {
        mEventBus.register(onlineManager);
    }

    /**
     * Tasks submitted after shutdown are dropped with only a debug log.
     */
    public void submitNetworkRequest(Runnable task) {
        if (mExecutorService == null || mExecutorService.isShutdown()) {
            GLog.d(TAG, "executor is stopped. cannot send log.");
            return ;
        }

        mExecutorService.submit(task);
    }

    /**
     * These values feed the start check and canSendLogWithLoginType; an empty id blocks both
     * starting and purchase flushing.
     */
    public void setUserId(String userId, GrowthyManager.LoginType loginType) {
        mUserId = userId;
        mLoginType = loginType;
    }

    public String getUserId() {
        return mUserId;
    }

    public GrowthyManager.LoginType getLoginType() {
        return mLoginType;
    }

    private void setStarted(boolean isStarted) {
        mStarted = isStarted;
    }

    /**
     * A successful start is required before any login-type rule is consulted.
     */
    public boolean canSendLog(GrowthyEvent.Type eventType) {
        if (!mStarted) {
            GLog.d(TAG, ">> cannot send log. not started. (" + eventType + ")");
            return false;
        }

        return canSendLogWithLoginType(eventType);
    }

    /**
     * Rules are checked in order and the first match decides. Example: PURCHASE_ALL lets PURCHASE
     * through even when mTrackAllUser is false and the user is not LINE_LOGIN; PURCHASE_ONLY with
     * a LINE_LOGIN user rejects EVENT but accepts PURCHASE.
     */
    public boolean canSendLogWithLoginType(GrowthyEvent.Type eventType) {
        // All users purchase log
        if (mLoggingOption == GrowthyManager.GrowthyLoggingOption.PURCHASE_ALL &&
                eventType == GrowthyEvent.Type.PURCHASE) {
            return true;
        }

        // Case of purchase log - do not send all purchase log
        if (mLoggingOption == GrowthyManager.GrowthyLoggingOption.PURCHASE_NONE &&
                                 eventType == GrowthyEvent.Type.PURCHASE) {
            GLog.d(TAG, ">> cannot send log. (event type : "+ eventType +" / logging option : "+ mLoggingOption+")");
            return false;
        }

        // Case of not LINE account and not all user tracking.
        if (!mTrackAllUser && mLoginType != GrowthyManager.LoginType.LINE_LOGIN) {
            GLog.d(TAG, ">> cannot send log. (login type : "+ mLoginType +" / track all user : "+ mTrackAllUser+")");
            return false;
        }

        // Purchase only option - send only purchase log
        if (mLoggingOption == GrowthyManager.GrowthyLoggingOption.PURCHASE_ONLY &&
                eventType != GrowthyEvent.Type.PURCHASE) {
            GLog.d(TAG, ">> cannot send log. (event type : "+ eventType +" / logging option : "+ mLoggingOption+")");
            return false;
        }

        return true;
    }

    /**
     * Objects wait here until flushPurchaseQueue drains them, as happens on stop.
     */
    public void enquePurchaseObject(JSONObject purchaseObj) {
        synchronized (mQueuePurchaseLog){
            mQueuePurchaseLog.add(purchaseObj);
        }
    }

    /**
     * With PURCHASE_NONE or no user id the queue is left untouched; if the login rules reject
     * purchases, it is emptied and the objects are discarded.
     */
    public void flushPurchaseQueue() {
        if (mLoggingOption == GrowthyManager.GrowthyLoggingOption.PURCHASE_NONE) {
            return;
        }

        if (TextUtils.isEmpty(mUserId)) {
            GLog.d(TAG, "UserID is Empty. Cannot send purchase.");
            return;
        }

        // The lock is held while each purchase event is posted, so other threads that enqueue wait
        // until the drain finishes.
        synchronized (mQueuePurchaseLog){
            if(mQueuePurchaseLog.size() == 0){
                GLog.d(TAG, "purchase item not exist.");
            }else {
                if (!canSendLogWithLoginType(GrowthyEvent.Type.PURCHASE)) {
                    mQueuePurchaseLog.clear();
                    return ;
                }

                GLog.d(TAG, "flush purchase queue.");
                JSONArray purchaseArray = new JSONArray();

                while(!mQueuePurchaseLog.isEmpty()){
                    JSONObject obj = mQueuePurchaseLog.poll();
                    purchaseArray.put(obj);
                    // Each object becomes its own purchase event, posted in the order it was
                    // queued.
                    postGrowthyEvent(new GrowthyPurchaseEvent(obj));
                }

                GLog.d(TAG, "");
            }
        }
    }

    /**
     * Whole seconds between mPlayStartTime and now, both epoch millis. Example: start 10:00:00,
     * now 10:05:30 gives 330; results at or below 0 become 0.
     */
    public long getPlayTime() {
        long returnTime = 0;

        if(mPlayStartTime == null)
            return returnTime;

        Calendar cal = Calendar.getInstance();
        Date reviseDate = new Date();
        cal.setTime(reviseDate);

        //Convert to second
        returnTime = (cal.getTimeInMillis() - mPlayStartTime.getTimeInMillis()) / 1000;

        if (returnTime <= 0) {
            GLog.d(TAG, "PlayTime is not under 0 seconds. playtime:" + returnTime);
            returnTime = 0;
        }

        GLog.d(TAG, "PlayTime : "+ returnTime +"s");
        // Each play-time query also records now as the finish time that the next getReturnTime
        // reads.
        saveFinishTimeToLocalCache();
        return returnTime;
    }

    /**
     * Returns minutes since the stored finish time, then resets the play start to now. Example:
     * stored 1000, current 1150 gives 150 / 60 = 2; under 60 seconds gives 0, raised to 1; a
     * missing or unparsable value leaves 0.
     */
    public long getReturnTime() {
        long returnTime = 0;
        int lastFinishTime = 0;
        SharedPreferences mPlayPref = getApplicationContext().getSharedPreferences("SCC_Play" , Context.MODE_PRIVATE);
        String strLastFinishTime = mPlayPref.getString("SCC_FinishTime", null);

        Calendar cal = Calendar.getInstance();
        Date reviseDate = new Date();
        cal.setTime(reviseDate);
        // Shifted by the zone offset the same way saveFinishTimeToLocalCache stores it, so the
        // subtraction below is consistent.
        int currentTime = (int)((cal.getTimeInMillis() + cal.getTimeZone().getOffset(cal.getTimeInMillis())) / 1000);

        GLog.d(TAG, "stored previous finish time : "+ strLastFinishTime +" / current timestamp : "+ currentTime);

        if(strLastFinishTime != null) {
            try {
                lastFinishTime = Integer.parseInt(strLastFinishTime);

                // Convert to minutes
                returnTime = (currentTime - lastFinishTime) / 60;
                GLog.d(TAG, "returnTime : "+ returnTime +"min (" + (currentTime - lastFinishTime) +"sec)");

                if(returnTime <= 0)
                    returnTime = 1;
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }

        if (mPlayStartTime == null) {
            mPlayStartTime = Calendar.getInstance();
        }

        Date date = new Date();
        mPlayStartTime.setTime(date);
        GLog.d(TAG, "new start time :" + mPlayStartTime.getTimeInMillis() + ", date:" + new Date(mPlayStartTime.getTimeInMillis()));

        // Also stores now as the finish time, so a second call within a minute returns 1.
        saveFinishTimeToLocalCache();
        return returnTime;
    }

    private void saveFinishTimeToLocalCache() {
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("SCC_Play" , Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        Calendar cal = Calendar.getInstance();
        Date reviseDate = new Date();
        cal.setTime(reviseDate);

        DateFormat format = DateFormat.getInstance();

        // Convert to second (local time)
        int tensecTime = (int) ((cal.getTimeInMillis() + cal.getTimeZone().getOffset(cal.getTimeInMillis())) / 1000);
        String strFinishTime = String.valueOf(tensecTime);

        editor.putString("SCC_FinishTime", strFinishTime);
        GLog.d(TAG, "save finish time : "+ tensecTime +", formatted:"+ format.format(cal.getTime()));
        editor.apply();
    }

    public ServerCommunicater getServerCommunicater() {
        return mServerCommunicator;
    }

    public AdvertisingInfo getAdvertisingInfo() {
        return mAdvertisingInfo;
    }

    /**
     * Cleared in place, so references from getAdvertisingInfo see the reset values.
     */
    public void clearAdvertisingInfo() {
        mAdvertisingInfo.setAdvertisingInfo("", false);
        GLog.d(TAG, "Set ADID: "+ mAdvertisingInfo.getAdvertisingId() + " IsAdIdentifierEnabled: " + mAdvertisingInfo.getIsAdIdentifierEnabled());
    }

    /**
     * Copies values into the existing object only when the id parses as a UUID; otherwise the
     * previous values stay.
     */
    public void setAdvertisingInfo(AdvertisingInfo adInfo) {
        if (checkIsUuid(adInfo.getAdvertisingId())) {
            mAdvertisingInfo.setAdvertisingInfo(adInfo.getAdvertisingId(), adInfo.getIsAdIdentifierEnabled());
            GLog.d(TAG, "Set ADID: "+ mAdvertisingInfo.getAdvertisingId() + " IsAdIdentifierEnabled: " + mAdvertisingInfo.getIsAdIdentifierEnabled());
        } else {
            GLog.e(TAG, "Invalid UUID string: " + adInfo.getAdvertisingId());
        }
    }

    /**
     * Skipped under PURCHASE_NONE; postGrowthyEvent calls it on each start that passes the user-id
     * check.
     */
    public void trackInAppPurchase() {
        if (mLoggingOption == GrowthyManager.GrowthyLoggingOption.PURCHASE_NONE) {
            return;
        }

        mIABEventManager.trackPurchaseData();
    }
}
