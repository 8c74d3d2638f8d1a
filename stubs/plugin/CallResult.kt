// Stand-in for Flutter's method call result: the plugin answer, which can also tell that the
// method is not implemented.
package plugin

import app.firebase.ResultCallback

interface CallResult : ResultCallback {
    fun notImplemented()
}
