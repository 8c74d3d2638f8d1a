// Stand-in for gRPC's shared resource holder interface and thread factory helper (obfuscated as
// resource.*): create() makes the resource, close() releases it; threadFactory names its threads.
package resource

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

interface SharedResource {
    fun create(): Any

    fun close(instance: Any)
}

object ThreadFactories {
    /** Daemon threads named by [nameFormat] with a count from 0, e.g. "pool-%d". */
    fun threadFactory(nameFormat: String): ThreadFactory {
        val count = AtomicInteger()
        return ThreadFactory { r ->
            Thread(r, String.format(nameFormat, count.getAndIncrement())).apply { isDaemon = true }
        }
    }
}
