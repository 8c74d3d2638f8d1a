// Stand-in for a Firebase Auth internal string helper (zzac): zzb turns a missing string into "".
package com.google.android.gms.internal.firebase_auth_api

object zzac {
    @JvmStatic
    fun zzb(value: String?): String = value ?: ""
}
