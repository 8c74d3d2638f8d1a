package coroutine.context

/** The context element that wraps continuations, e.g. to resume them on another thread. */
interface ContinuationInterceptor {
    companion object Key : CoroutineContext.Key<ContinuationInterceptor>

    fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T>

    fun releaseInterceptedContinuation(continuation: Continuation<*>)
}
