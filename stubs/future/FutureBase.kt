// Stand-in for a resolvable future's base (names as the code uses them): value stays null until set
// once; NULL_VALUE stands for a null result and Failure for an exception; complete wakes get().
package future

import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.atomic.AtomicReference

abstract class FutureBase {
    val value = AtomicReference<Any?>()
    private val done = CountDownLatch(1)

    fun get(): Any? {
        done.await()
        val v = value.get()
        if (v is Failure) throw ExecutionException(v.cause)
        return if (v === NULL_VALUE) null else v
    }

    class Failure(val cause: Throwable)

    class AtomicHelper {
        fun casValue(future: FutureBase, expect: Any?, update: Any?) = future.value.compareAndSet(expect, update)
    }

    companion object {
        val NULL_VALUE = Any()
        val ATOMIC_HELPER = AtomicHelper()

        fun complete(future: FutureBase) = future.done.countDown()
    }
}
