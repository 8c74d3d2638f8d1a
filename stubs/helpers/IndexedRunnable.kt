// Stand-in for a small posted job; kind 17 runs the listener of a WrapperHolder.Target.
package helpers

import channels.WrapperHolder

class IndexedRunnable(@JvmField val target: Any?, @JvmField val kind: Int) : Runnable {
    override fun run() {
        (target as WrapperHolder.Target).listener.run()
    }
}
