// Stand-in for Firebase Storage's task listener registry (name as the code uses it): the listeners of
// one task in the order added, with their handlers.
package listeners

import java.util.concurrent.ConcurrentLinkedQueue

class TaskListenerRegistry(val task: Any?) {
    val handlerMap = HashMap<Any?, Any?>()
    val listenerQueue = ConcurrentLinkedQueue<Any?>()
}
