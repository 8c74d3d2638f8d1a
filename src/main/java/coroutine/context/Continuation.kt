package coroutine.context

/** A point to resume a suspended computation from, with the context it runs in. */
interface Continuation<in T> {
    val context: CoroutineContext

    fun resumeWith(result: Result<T>)
}
