package app.task

import java.util.function.Supplier
import local.DocumentStore
import local.GarbageCollector

/** Gives a value made from [first] and [second], chosen by [kind]; kind 13 collects garbage. */
class PairSupplier(@JvmField val kind: Int, @JvmField val first: Any?, @JvmField val second: Any?) : Supplier<Any?> {
    override fun get(): Any? = (second as GarbageCollector).collect(first as DocumentStore)
}
