/*
 * Marker event with no data that triggers GrowthyOnlineManager.stop.
 */
package com.linecorp.common.android.growthy;

public final class GrowthyStopEvent extends GrowthyEvent {

}
