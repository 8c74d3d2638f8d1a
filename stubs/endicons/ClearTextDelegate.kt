// Stand-in for Material's clear-text end icon: shows or hides the icon.
package endicons

import android.view.View

class ClearTextDelegate(private val icon: View) {
    fun animateIcon(show: Boolean) {
        icon.visibility = if (show) View.VISIBLE else View.GONE
    }
}
