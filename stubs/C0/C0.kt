// Stand-ins for library helpers obfuscated into package C0: an error handler interface, the
// throwable it rethrows, and the callback that resumes a suspended coroutine with a value.
package C0

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

interface ErrorHandler {
    fun rethrowSilently(throwable: WrappedThrowable): Any?
}

class WrappedThrowable(cause: Throwable?) : RuntimeException(cause)

class ResumeCallback(private val continuation: Continuation<Any?>, private val kind: Int) : (Any?) -> Unit {
    override fun invoke(value: Any?) = continuation.resume(value)
}
