// Stand-in for a future's completer (name as the code uses it): setException fails the future unless
// it has a value already.
package tasks

import future.FutureBase

class FutureCompleter(var future: Any?) {
    fun setException(t: Throwable): Boolean {
        val f = future as FutureBase
        return FutureBase.ATOMIC_HELPER.casValue(f, null, FutureBase.Failure(t)).also { if (it) FutureBase.complete(f) }
    }
}
