// Stand-in for a view helper with one pending runnable.
package ui

class PendingRunner {
    @JvmField var pending: Runnable? = null
}
