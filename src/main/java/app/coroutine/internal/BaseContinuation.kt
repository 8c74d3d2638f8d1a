package app.coroutine.internal

import kotlin.coroutines.Continuation

/** Base of the project's suspend lambdas: the continuation that [completion] resumes after it. */
internal abstract class BaseContinuation(val completion: Continuation<Any?>?) : Continuation<Any?> {
    open fun releaseIntercepted() {}
}
