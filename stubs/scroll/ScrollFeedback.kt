// Stand-in for a UI library's scroll feedback interface (obfuscated as scroll.ScrollFeedback).
package scroll

interface ScrollFeedback {
    fun onScrollProgress(a: Int, b: Int, progress: Int, d: Int)

    fun onScrollLimit(a: Int, b: Int, state: Int, d: Boolean)
}
