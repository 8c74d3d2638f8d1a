// Stand-in for Material's dropdown end icon: the icon is activated while the popup shows.
package endicons

import android.view.View
import android.widget.AutoCompleteTextView

class DropdownDelegate(@JvmField val autoCompleteView: AutoCompleteTextView, private val icon: View) {
    @JvmField var wasPopupShowing = false

    fun updateIcon(showing: Boolean) {
        icon.isActivated = showing
    }
}
