/*
 * Base for suspend lambdas whose arity is passed to the constructor; while no completion is
 * attached, toString renders lambda text, otherwise it defers to the superclass.
 */
package app.coroutine.internal

import kotlin.coroutines.Continuation
import kotlin.jvm.internal.FunctionBase
import kotlin.jvm.internal.Reflection

internal abstract class ArityLambda(override val arity: Int, completion: Continuation<Any?>?) : CoroutineContinuation(completion), FunctionBase<Any?> {
    override fun toString(): String {
        return if (completion == null)
            Reflection.renderLambdaToString(this)
        else
            super.toString()
    }
}
