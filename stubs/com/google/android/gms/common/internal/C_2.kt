// Stand-in for Play services' preconditions (obfuscated name C_2 as the code uses it): f checks that
// a reference is not null.
package com.google.android.gms.common.internal

object C_2 {
    @JvmStatic
    fun f(reference: Any?): Any = reference ?: throw NullPointerException("null reference")
}
