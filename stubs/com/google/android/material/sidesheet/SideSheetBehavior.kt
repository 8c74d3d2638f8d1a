// Stand-in for Material's SideSheetBehavior with the obfuscated members the code uses: i is the
// drag helper that moves the sheet, h its state (2 while settling), r(state) sets the state.
package com.google.android.material.sidesheet

import android.view.View

class SideSheetBehavior<V : View> {
    @JvmField var i: DragHelper? = null
    @JvmField var h = 0

    fun r(state: Int) {
        h = state
    }

    /** Moves the sheet one step; true while it has not yet come to rest. */
    fun interface DragHelper {
        fun settle(): Boolean
    }
}
