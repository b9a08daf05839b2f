/*
 * Data-free event; its class alone identifies it when posted.
 */
package com.linecorp.common.android.growthy;

public final class GrowthyFlushCustomEvent extends GrowthyEvent {
}
