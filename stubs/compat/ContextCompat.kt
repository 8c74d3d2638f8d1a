// Stand-in for AndroidX's ContextCompat: looks up a system service by its class.
package compat

import android.content.Context

object ContextCompat {
    @JvmStatic
    fun <T> getSystemService(context: Context, serviceClass: Class<T>): T? = context.getSystemService(serviceClass)
}
