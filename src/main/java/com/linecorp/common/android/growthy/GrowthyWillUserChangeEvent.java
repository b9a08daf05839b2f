/*
 * Event subtype that adds no fields or behavior to GrowthyEvent.
 */
package com.linecorp.common.android.growthy;

final class GrowthyWillUserChangeEvent extends GrowthyEvent {
}
