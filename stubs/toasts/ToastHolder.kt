// Stand-in for a holder of a toast to show.
package toasts

import android.widget.Toast

class ToastHolder(@JvmField var toast: Toast?)
