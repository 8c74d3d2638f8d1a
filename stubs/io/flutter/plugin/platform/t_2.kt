// Stand-in for a Flutter platform views class under its obfuscated name t_2; f(flag) is its
// update.
package io.flutter.plugin.platform

fun interface t_2 {
    fun f(z: Boolean)
}
