// Stand-in for a library interface (obfuscated as T0.LifecycleObserver): told when cleared.
package T0

interface LifecycleObserver {
    fun onCleared()
}
