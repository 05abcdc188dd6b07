/*
 * Wraps androidx's OrientationHelper so that callers may pass any int: it is reduced to horizontal
 * or vertical once, at construction, and each call then delegates.
 */
package recycler

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Measures children of layoutManager along one axis: RecyclerView.HORIZONTAL is horizontal, any
 * other value vertical.
 */
class OrientationHelper(val layoutManager: RecyclerView.LayoutManager, val orientation: Int) {

  /**
   * Built once, since the layout manager is fixed for this object's life; orientation 0, which is
   * RecyclerView.HORIZONTAL, measures along x, while 1 or 5 measure along y.
   */
  private val helper = androidx.recyclerview.widget.OrientationHelper.createOrientationHelper(
    layoutManager,
    if (orientation == RecyclerView.HORIZONTAL) RecyclerView.HORIZONTAL else RecyclerView.VERTICAL
  )

  /** The child's start edge, with its decoration and margin. */
  fun getDecoratedStart(view: View): Int = helper.getDecoratedStart(view)

  /** The child's end edge, with its decoration and margin. */
  fun getDecoratedEnd(view: View): Int = helper.getDecoratedEnd(view)
}
