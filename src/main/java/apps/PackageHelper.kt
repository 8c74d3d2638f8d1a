/*
 * Reads package manager facts through the container's application context: the activities that
 * answer an intent, a package's last update time, and the host's own package name.
 */
package apps

import android.content.Intent
import android.content.pm.ResolveInfo
import app.sdk.core.ComponentContainer

object PackageHelper {
    fun queryActivities(objectFactory: ComponentContainer, intent: Intent): List<ResolveInfo>? =
        objectFactory.appContext.packageManager.queryIntentActivities(intent, 0)

    /**
     * getPackageInfo throws NameNotFoundException when the package is not installed.
     */
    fun getLastUpdateTime(objectFactory: ComponentContainer, packageName: String): Long =
        objectFactory.appContext.packageManager.getPackageInfo(packageName, 0).lastUpdateTime

    fun getAppPackageName(objectFactory: ComponentContainer): String = objectFactory.appContext.packageName
}
