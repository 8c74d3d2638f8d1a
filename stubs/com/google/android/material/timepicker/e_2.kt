// Stand-in for a Material time picker class under its obfuscated name e_2; e() is its update.
package com.google.android.material.timepicker

fun interface e_2 {
    fun e()
}
