package coroutine.context

/** The elements that a coroutine runs with, looked up by their key. */
interface CoroutineContext {
    operator fun <E : Any> get(key: Key<E>): E?

    interface Key<E : Any>
}
