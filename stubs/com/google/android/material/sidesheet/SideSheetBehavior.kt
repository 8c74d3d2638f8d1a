// Stand-in for Material's SideSheetBehavior with the obfuscated members the code uses: i is the
// drag helper that moves the sheet, h its state (2 while settling), r(state) sets the state.
// androidx's ViewDragHelper needs androidx.core's R classes, which this build does not make, so
// the drag helper is held here.
package com.google.android.material.sidesheet

import android.view.View

class SideSheetBehavior<V : View> {
    @JvmField var i: DragHelper? = null
    @JvmField var h = 0

    fun r(state: Int) {
        h = state
    }

    /** Settles the sheet's [view] at the left edge [left]. */
    class DragHelper(private val view: View, private val left: Int) {
        /** Moves the view half the way to the edge, at least one pixel; true while it has not yet come to rest. */
        fun settle(): Boolean {
            val dx = left - view.left
            view.offsetLeftAndRight(dx - dx / 2)
            return view.left != left
        }
    }
}
