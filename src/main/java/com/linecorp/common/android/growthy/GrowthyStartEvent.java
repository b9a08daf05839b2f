/*
 * Marker event with no data that triggers GrowthyOnlineManager.start.
 */
package com.linecorp.common.android.growthy;

public final class GrowthyStartEvent extends GrowthyEvent {
}
