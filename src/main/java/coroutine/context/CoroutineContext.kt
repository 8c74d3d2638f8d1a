package coroutine.context

typealias CoroutineContext = kotlin.coroutines.CoroutineContext
