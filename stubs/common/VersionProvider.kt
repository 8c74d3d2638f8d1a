// Stand-in for a module loader's version source (obfuscated as common.VersionProvider).
package common

import android.content.Context

interface VersionProvider {
    fun getLocalVersion(context: Context?): Int

    fun getRemoteVersion(context: Context?, noLocalVersion: Boolean): Int
}
