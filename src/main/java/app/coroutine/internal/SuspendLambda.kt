package app.coroutine.internal

import kotlin.coroutines.Continuation

/** Base of the suspend lambdas whose arity is given by their subclass. */
internal abstract class SuspendLambda(completion: Continuation<Any?>?) : CoroutineContinuation(completion)
