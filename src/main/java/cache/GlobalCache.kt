package cache

import java.util.concurrent.ConcurrentHashMap

/** Values the plugins keep for the app's lifetime, by key; reset() drops them all. */
object GlobalCache {
    val entries = ConcurrentHashMap<Any, Any>()

    fun reset() = entries.clear()
}
