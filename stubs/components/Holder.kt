// Stand-in for a holder of two values: a worker's executor and its work, or a typeface and its
// font metadata.
package components

class Holder(@JvmField val first: Any?, @JvmField val second: Any?) {
    val executor: Any? get() = first
}
