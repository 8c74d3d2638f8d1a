// Stand-in for a view refresher: an update redraws its view.
package ui

import android.view.View

class Refresher(private val view: View) {
    companion object {
        @JvmStatic
        fun update(refresher: Refresher) = refresher.view.invalidate()
    }
}
