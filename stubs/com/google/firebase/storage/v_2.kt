// Stand-in for Firebase Storage's task base class (obfuscated name v_2, as the code calls it):
// [a] is the task's lock (its listener registry takes it), k() runs the task's work and a() marks
// it finished.
package com.google.firebase.storage

open class v_2(private val work: Runnable = Runnable {}) {
    @JvmField
    val a = Any()

    @Volatile
    var finished = false
        private set

    fun k() = work.run()

    fun a() {
        synchronized(a) { finished = true }
    }
}
