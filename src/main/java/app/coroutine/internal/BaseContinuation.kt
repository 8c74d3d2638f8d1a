package app.coroutine.internal

import coroutine.context.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/** Base of the compiled suspend lambdas: runs the state machine and hands its result to [completion]. */
internal abstract class BaseContinuation(val completion: Continuation<Any?>?) : Continuation<Any?> {
    protected abstract fun invokeSuspend(result: Result<Any?>): Any?

    open fun releaseIntercepted() {}

    /** Resumes this frame and, in a loop instead of recursion, each caller frame that it completes. */
    final override fun resumeWith(result: Result<Any?>) {
        var current = this
        var param = result
        while (true) {
            val completion = current.completion!!
            val outcome = try {
                val value = current.invokeSuspend(param)
                if (value === COROUTINE_SUSPENDED) return
                Result.success(value)
            } catch (e: Throwable) {
                Result.failure(e)
            }
            current.releaseIntercepted()
            if (completion !is BaseContinuation) {
                completion.resumeWith(outcome)
                return
            }
            current = completion
            param = outcome
        }
    }

    override fun toString(): String = "Continuation at " + javaClass.name
}
