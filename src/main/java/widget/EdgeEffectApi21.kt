/*
 * Forwards onPull with a finger position, the two-argument form added in API 21.
 */
package widget

import android.widget.EdgeEffect

object EdgeEffectApi21 {

  fun onPull(edgeEffect: EdgeEffect, deltaDistance: Float, displacement: Float) {
    edgeEffect.onPull(deltaDistance, displacement)
  }
}
