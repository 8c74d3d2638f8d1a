// Stand-in for AndroidX's process lifecycle owner (obfuscated name I_2, as the code calls it):
// a and b count the started and resumed activities, c and d record that ON_PAUSE and ON_STOP
// were sent, and f is the lifecycle registry that the events go to.
package androidx.lifecycle

class I_2 : LifecycleOwner {
    @JvmField var a = 0
    @JvmField var b = 0
    @JvmField var c = false
    @JvmField var d = false
    @JvmField val f = LifecycleRegistry(this)

    override val lifecycle: Lifecycle get() = f
}
