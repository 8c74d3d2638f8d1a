// Stand-ins for AndroidX's component activity and back dispatcher (names as the code uses them): the
// activity keeps the dispatchers whose back-invoker observer was added.
package activity

open class ActivityBase {
    val backInvokerObservers = ArrayList<BackDispatcher>()

    companion object {
        fun `_access$addObserverForBackInvoker`(activity: ActivityBase, dispatcher: BackDispatcher) {
            activity.backInvokerObservers.add(dispatcher)
        }
    }
}

class BackDispatcher
