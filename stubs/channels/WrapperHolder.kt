// Stand-in for a holder of a dispatch target: a listener and the executor it is run on.
package channels

import threading.WorkerExecutor

class WrapperHolder(@JvmField val dispatchTarget: Target) {
    class Target(@JvmField val executor: WorkerExecutor, @JvmField val listener: Runnable)
}
