/*
 * onPullDistance returns how much of the pull the stretch consumed, and distance is its current
 * stretch; both forward directly.
 */
package widget

import android.widget.EdgeEffect

/** Stretch calls from API 31; callers check the SDK level first. */
object EdgeEffectApi31 {

  fun onPullDistance(edgeEffect: EdgeEffect, deltaDistance: Float, displacement: Float): Float =
    edgeEffect.onPullDistance(deltaDistance, displacement)

  fun getDistance(edgeEffect: EdgeEffect): Float = edgeEffect.distance
}
