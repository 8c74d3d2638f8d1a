// Stand-in for a small job over one argument, run or asked for its value; kind 5 runs the
// work of a worker's Holder, kind 22 backfills the indexes of an IndexBackfiller.
package callbacks

import components.Holder
import java.util.function.Supplier
import local.IndexBackfiller

class ArgRunnable(@JvmField val target: Any?, @JvmField val kind: Int) : Runnable, Supplier<Any?> {
    override fun run() {
        get()
    }

    override fun get(): Any? = when (kind) {
        5 -> ((target as Holder).second as Runnable).run()
        else -> (target as IndexBackfiller).backfill()
    }
}
