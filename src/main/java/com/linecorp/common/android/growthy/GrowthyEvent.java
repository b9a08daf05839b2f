/*
 * Base type for posted events; Type lists the log kinds checked by canSendLog.
 */
package com.linecorp.common.android.growthy;

public abstract class GrowthyEvent {
    public enum Type {
        HEARTBEAT,
        PLAYTIME,
        RETURNTIME,
        PROFILE,
        PURCHASE,
        EVENT,
        SEQUENCE,
        ADTRACK,
        START,
        STOP,
    }
}
