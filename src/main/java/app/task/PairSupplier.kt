package app.task

import java.util.function.Supplier
import local.DocumentStore
import local.GarbageCollector

/** Kind 13: collects the garbage of [first] with the collector [second]. */
class PairSupplier(@JvmField val kind: Int, @JvmField val first: Any?, @JvmField val second: Any?) : Supplier<Any?> {
    override fun get(): Any? = (second as GarbageCollector).collect(first as DocumentStore)
}
