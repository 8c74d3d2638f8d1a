/*
 * Suspend lambda with a fixed arity of 2; while no completion is attached it prints as a lambda,
 * otherwise as the superclass does, and neither member can be overridden.
 */
package app.coroutine.internal

import kotlin.coroutines.Continuation
import kotlin.jvm.internal.FunctionBase
import kotlin.jvm.internal.Reflection

internal abstract class BinaryLambda(completion: Continuation<Any?>?) : SuspendLambda(completion), FunctionBase<Any?> {

    final override val arity: Int = 2

    final override fun toString(): String {
        return if (completion == null)
            Reflection.renderLambdaToString(this)
        else
            super.toString()
    }
}
