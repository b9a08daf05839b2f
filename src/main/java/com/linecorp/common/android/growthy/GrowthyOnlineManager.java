/*
 * Buffers custom and sequential events in two bounded queues and sends them to the server in
 * batches, and sends profile, purchase, play-time, return-time and advertising-ID reports. The
 * @Subscribe methods are the entry points, called by an Otto bus with the event type of their
 * parameter. The track handlers only queue events, and the flush handlers drain a whole queue and
 * pass it to the server communicater. Failed profile, purchase and batch sends are resent through
 * RetryTimer tasks. A start event starts the heartbeat scheduler, reports return time and the
 * advertising ID, and flushes. A stop event flushes, reports play time and suspends the scheduler.
 */
package com.linecorp.common.android.growthy;

import com.squareup.otto.Subscribe;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class GrowthyOnlineManager {
    public static final String TAG = "GrowthyOnlineManager";
    /**
     * Capacity of each event queue. When 1000 events are waiting, the 1001st pushes out the oldest
     * one.
     */
    public static final int MAX_METRICS_SIZE = 1000;
    /**
     * Filled by trackCustomEvent and emptied only by flushCustomEvents, so custom events wait here
     * until the next flush.
     */
    public final BlockingQueue<JSONObject> mEvents = new LinkedBlockingQueue<JSONObject>(MAX_METRICS_SIZE);
    public final BlockingQueue<JSONObject> mSequentialEvents = new LinkedBlockingQueue<JSONObject>(MAX_METRICS_SIZE);
    public GrowthyContext mContext;
    
    public HBScheduler mHBScheduler;
    /**
     * There is one timer each for profiles and purchases. sendProfile and sendPurchase cancel it
     * before every new send, so retries of that kind are tied to the latest send.
     */
    public RetryTimer mSendProfileRetryTimer = RetryTimer.defaultTimer();
    public RetryTimer mSendPurchaseRetryTimer = RetryTimer.defaultTimer();
    /**
     * Holds the timers of custom-event batches whose retry is pending. Each failed batch gets its
     * own timer, so batches retry independently of one another.
     */
    public Set<RetryTimer> mSendEventsRetryTimers = new HashSet<RetryTimer>();
    public Set<RetryTimer> mSendSequentialEventsRetryTimers = new HashSet<RetryTimer>();

    /**
     * NetworkReachability is initialized with the application context before the heartbeat
     * scheduler is built.
     */
    public GrowthyOnlineManager(GrowthyContext context) {
        this.mContext = context;
        NetworkReachability.initialize(context.getApplicationContext());
        this.mHBScheduler = new HBScheduler(context);
    }

    /**
     * Drops the head when full so new events win over old ones; poll doesn't wait if a flush
     * emptied the queue meanwhile. The check and the offer are not atomic, so a concurrent add can
     * still make offer fail, which is only logged.
     */
    private void addQueue(BlockingQueue<JSONObject> queue, JSONObject params) {
        if (queue.remainingCapacity() == 0) {
            try {
                GLog.d(TAG, "Queue is full. So take queue.");
                queue.poll();
            } catch (Exception e) {
                GLog.d(TAG, "Exception occurred when you take the queue.");
            }
        }
        if (!queue.offer(params)) {
            GLog.d(TAG, "Failed to add the Queue.");
        }
    }
    
    /**
     * Reads the stream line by line with the platform default charset and joins the lines without
     * separators, so "a\nb" becomes "ab". It returns "" for a null stream or any read error, and
     * it always closes the reader.
     */
    public static String inputStream2String(InputStream in) {
        if (in == null)
          return "";
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder sb = new StringBuilder();
        String ret;

        try {
          while ((ret = reader.readLine()) != null)
            sb.append(ret);
          return sb.toString();
        } catch (Exception err) {
        } finally {
          try {
            reader.close();
          } catch (IOException err) {
          }
        }
        return "";
    }
    
    /**
     * Does nothing unless ADTRACK logging is allowed. The info lookup and the send run on a new
     * thread, so start() does not wait for them. The result is only logged and is never retried.
     */
    private void sendAdvertisingID() {
        if (!mContext.canSendLog(GrowthyEvent.Type.ADTRACK)) {
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                String advertisingID = mContext.getAdvertisingInfo().getAdvertisingId();
                boolean optout = mContext.getAdvertisingInfo().getIsAdIdentifierEnabled();
                mContext.getServerCommunicater().sendAdvertisingID(advertisingID, optout, new ServerCommunicater.Listener() {
                    @Override
                    public void onResultServer(InputStream errString, int responseCode, Exception e) {
                        if (responseCode == 200) {
                            GLog.i(TAG, "sendAdvertisingID OK");
                        } else {
                            GLog.e(TAG, "sendAdvertisingID NG : " + responseCode);
                        }
                    }
                });
            }
        }).start();
    }

    @Subscribe
    public void didUserChangeEvent(GrowthyDidUserChangeEvent event) {
        GLog.d(TAG, "didUserChangeEvent");
    }

    /**
     * Passes null because neither flush reads its event argument. start and stop call this
     * directly.
     */
    @Subscribe
    public void flushAllEvents(GrowthyFlushAllEvent event) {
        flushCustomEvents(null);
        flushSequentialEvents(null);
    }
    
    @Subscribe
    public void flushCustomEvents(GrowthyFlushCustomEvent event) {
        List<JSONObject> currentQueue;
        // drainTo moves the batch out in one step, so an event added meanwhile through addQueue,
        // which does not take this lock, stays queued for the next flush.
        synchronized (mEvents) {
            currentQueue = new ArrayList<JSONObject>();
            mEvents.drainTo(currentQueue);
        }
        // An empty queue causes no network call. The null retry timer marks the batch's first
        // attempt.
        if (currentQueue.size() == 0) {
            GLog.d(TAG, "No event to send.");
            return;
        }
        sendCustomEvents(currentQueue, null);
    }
    
    @Subscribe
    public void flushSequentialEvents(GrowthyFlushSequentialEvent event) {
        List<JSONObject> currentQueue;
        // Locks its own queue, so a sequential flush never waits on a custom flush.
        synchronized (mSequentialEvents) {
            currentQueue = new ArrayList<JSONObject>();
            mSequentialEvents.drainTo(currentQueue);
        }
        if (currentQueue.size() == 0) {
            GLog.d(TAG, "No SequentialEvent to send.");
            return;
        }
        sendSequentialEvents(currentQueue, null);
    }

    /**
     * A 200 response is only logged. Any other code logs the response body and hands the profile
     * retry timer a task that calls this method again with the same profile and update flag, so
     * each failed retry registers a new task on that same timer.
     */
    private void sendProfileExecute(final JSONObject profile, final boolean update) {
      mContext.getServerCommunicater().sendProfile(profile, update, new ServerCommunicater.Listener() {
          @Override
          public void onResultServer(InputStream inputStream, int responseCode, Exception e) {
              if (responseCode == 200) {
                  GLog.i(TAG, "sendProfile OK");
              } else {
                  GLog.e(TAG, "sendProfile NG : " + responseCode);
                  GLog.e(TAG, "sendProfile error response : " + inputStream2String(inputStream));
                  
                  TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                      GLog.i(TAG, "retry sendProfile start");
                      sendProfileExecute(profile, update);
                    }
                  };
                  mSendProfileRetryTimer.setRetryTask(task);
              }
          }
      });
    }
    
    /**
     * The shared timer is cancelled before the new profile goes out, so a retry pending for an
     * earlier profile does not compete with this one.
     */
    @Subscribe
    public void sendProfile(GrowthyProfileEvent event) {
        if (mSendProfileRetryTimer != null) {
          mSendProfileRetryTimer.cancel();
        }
        sendProfileExecute(event.getProfile(), event.isUpdate());
    }
    
    /**
     * Runs only when PLAYTIME logging is allowed. The value is sent once and failures are only
     * logged.
     */
    private void sendPlayTime() {
        if (!mContext.canSendLog(GrowthyEvent.Type.PLAYTIME)) {
            return;
        }
        long playTime = mContext.getPlayTime();
        mContext.getServerCommunicater().sendPlayTime(playTime, new ServerCommunicater.Listener() {
            @Override
            public void onResultServer(InputStream errString, int responseCode, Exception e) {
                if (responseCode == 200) {
                    GLog.i(TAG, "sendPlayTime OK");
                } else {
                    GLog.e(TAG, "sendPlayTime NG : " + responseCode);
                }
            }
        });
    }
    
    /**
     * A flush calls this with a null timer, and retries pass their own timer. For example, if the
     * first attempt fails, a new timer T is added and the set size becomes 1. When T's task runs,
     * T is removed (size 0). If that attempt fails, T is re-added (size 1). If it succeeds, T is
     * cancelled and is not re-added.
     */
    private void sendCustomEvents(final List<JSONObject> events, final RetryTimer retryTimer) {
        if (retryTimer != null) {
          // The timer leaves the set as soon as its retry starts, so while the request is in
          // flight the set only holds batches still waiting to retry.
          mSendEventsRetryTimers.remove(retryTimer);
        }
        
        mContext.getServerCommunicater().sendEvents(events, new ServerCommunicater.Listener() {
              @Override
              public void onResultServer(InputStream inputStream, int responseCode, Exception e) {
                  if (responseCode == 200) {
                      GLog.i(TAG, "sendEvents OK");
                      if (retryTimer != null) {
                        retryTimer.cancel();
                      }
                  } else {
                      GLog.e(TAG, "sendEvents NG : " + responseCode);
                      GLog.e(TAG, "sendEvents error response : " + inputStream2String(inputStream));
                      
                      // Reusing the timer on repeated failures keeps a single timer per batch
                      // instead of creating a new one on every attempt.
                      final RetryTimer newRetryTimer = retryTimer != null ? retryTimer : RetryTimer.defaultTimer();
                      TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                          GLog.i(TAG, "retry sendEvents start");
                          sendCustomEvents(events, newRetryTimer);
                        }
                      };
                      newRetryTimer.setRetryTask(task);
                      mSendEventsRetryTimers.add(newRetryTimer);
                      GLog.i(TAG, "size of mSendEventsRetryTimers is " + mSendEventsRetryTimers.size());
                  }
              }
          });
    }
    
    /**
     * Runs only when RETURNTIME logging is allowed. It is sent once with no retry.
     */
    private void sendReturnTime() {
        if (!mContext.canSendLog(GrowthyEvent.Type.RETURNTIME)) {
            return;
        }
        long returnTime = mContext.getReturnTime();
        mContext.getServerCommunicater().sendReturnTime(returnTime, new ServerCommunicater.Listener() {
            @Override
            public void onResultServer(InputStream errString, int responseCode, Exception e) {
                if (responseCode == 200) {
                    GLog.i(TAG, "sendReturnTime OK");
                } else {
                    GLog.e(TAG, "sendReturnTime NG : " + responseCode);
                }
            }
        });
    }

    /**
     * Follows the same retry pattern as sendCustomEvents but uses its own timer set, so custom and
     * sequential retries are tracked apart.
     */
    private void sendSequentialEvents(final List<JSONObject> events, final RetryTimer retryTimer) {
      if (retryTimer != null) {
        mSendSequentialEventsRetryTimers.remove(retryTimer);
      }
      
      mContext.getServerCommunicater().sendSequentialEvents(events, new ServerCommunicater.Listener() {
            @Override
            public void onResultServer(InputStream inputStream, int responseCode, Exception e) {
                if (responseCode == 200) {
                    GLog.i(TAG, "sendSequentialEvents OK");
                    if (retryTimer != null) {
                      retryTimer.cancel();
                    }
                } else {
                    GLog.e(TAG, "sendSequentialEvents NG : " + responseCode);
                    GLog.e(TAG, "sendSequentialEvents error response : " + inputStream2String(inputStream));
                    
                    final RetryTimer newRetryTimer = retryTimer != null ? retryTimer : RetryTimer.defaultTimer();
                    TimerTask task = new TimerTask() {
                      @Override
                      public void run() {
                        GLog.i(TAG, "retry sendSequentialEvents start");
                        sendSequentialEvents(events, newRetryTimer);
                      }
                    };
                    newRetryTimer.setRetryTask(task);
                    mSendSequentialEventsRetryTimers.add(newRetryTimer);
                    GLog.i(TAG, "size of mSendSequentialEventsRetryTimers is " + mSendSequentialEventsRetryTimers.size());
                }
            }
        });
    }

    /**
     * On a non-200 response this logs the body and resends the same purchase through a task handed
     * to the single purchase retry timer. It works like sendProfileExecute.
     */
    private void sendPurchaseExecute(final JSONObject purchases) {
        mContext.getServerCommunicater().sendPurchase(purchases, new ServerCommunicater.Listener() {
            @Override
            public void onResultServer(InputStream inputStream, int responseCode, Exception e) {
                if (responseCode == 200) {
                    GLog.i(TAG, "sendPurchase OK");
                } else {
                    GLog.e(TAG, "sendPurchase NG : " + responseCode);
                    GLog.e(TAG, "sendPurchase Error response : " + inputStream2String(inputStream));
                    
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                          GLog.i(TAG, "retry sendPurchase start");
                          sendPurchaseExecute(purchases);
                        }
                    };
                    mSendPurchaseRetryTimer.setRetryTask(task);
                }
            }
        });
    }
    
    /**
     * Cancels the shared purchase timer before sending, so the new purchase takes over that timer.
     */
    @Subscribe
    public void sendPurchase(GrowthyPurchaseEvent event) {
        if (mSendPurchaseRetryTimer != null) {
          mSendPurchaseRetryTimer.cancel();
        }
        sendPurchaseExecute(event.getPurchase());
    }

    /**
     * The scheduler starts first, then the return time is reported, then the advertising ID is
     * sent on its own thread. Events queued while stopped are flushed last.
     */
    @Subscribe
    public void start(GrowthyStartEvent event) {
        if (mHBScheduler != null) {
            mHBScheduler.start();
        }
        sendReturnTime();
        sendAdvertisingID();
        flushAllEvents(null);
    }
    
    /**
     * Flushing comes first so queued events go out before play time is reported and the heartbeat
     * scheduler is suspended.
     */
    @Subscribe
    public void stop(GrowthyStopEvent event) {
        flushAllEvents(null);
        sendPlayTime();
        if (mHBScheduler != null) {
            mHBScheduler.suspend();
        }
    }

    /**
     * Nothing is sent here. The event waits in mEvents until a flush. If toJsonObject throws, the
     * event is logged and dropped.
     */
    @Subscribe
    public void trackCustomEvent(GrowthyCustomEvent event) {
        try {
            JSONObject params = event.toJsonObject();
            addQueue(mEvents, params);
        } catch (JSONException e) {
            GLog.e(TAG, "JSON exception.", e);
        }
    }
    
    @Subscribe
    public void trackSequentialEvent(GrowthySequentialEvent event) {
        try {
            JSONObject params = event.toJsonObject();
            // Sequential events are queued separately from custom ones and are flushed to their
            // own server call.
            addQueue(mSequentialEvents, params);
        } catch (JSONException e) {
            GLog.e(TAG, "JSON exception.", e);
        }
    }
}
