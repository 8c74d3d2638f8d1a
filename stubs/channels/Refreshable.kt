// Stand-in for a plugin object that can be refreshed.
package channels

fun interface Refreshable {
    fun refresh()
}
