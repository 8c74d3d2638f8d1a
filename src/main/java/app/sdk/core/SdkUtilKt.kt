/*
 * Provides shared helpers around the global component container that appFactory holds: resolving
 * it, syncing the SDK config, launching app communication, listing apps that handle a link intent,
 * cleaning a flow id, checking the host app's signing certificate and reading the environment.
 * Most helpers reach the container through getAppFactory, so appFactory must be set before they
 * run, or they throw NotInitializedException. Tracking and network failures are caught and logged
 * or ignored, so they never stop the caller.
 */
package app.sdk.core

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import apps.PackageHelper
import appcomm.AppCommTask
import config.AppLinks
import config.SignatureConfig
import env.EnvironmentType
import java.security.MessageDigest
import java.util.regex.Pattern
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import logging.NativeLogger
import model.NotInitializedException
import model.UpiAppInfo
import network.SdkConfigApi
import requests.Request

// Holds the objectFactory instance across the system
@get:JvmName("getAppFactoryOrNull")
var appFactory: ComponentContainer? = null

fun getEnvironment(objectFactory: ComponentContainer): EnvironmentType {
    // Reads whatever is stored under "merchantSdkEnv". When nothing is stored there, it falls back
    // to RELEASE.
    return (ComponentContainer.get("merchantSdkEnv") as EnvironmentType?) ?: EnvironmentType.RELEASE
}

internal fun getAppFactory(): ComponentContainer {
    // Callers that need the shared container go through here, so each of them fails with
    // NotInitializedException until appFactory has been assigned.
    return appFactory ?: throw NotInitializedException("PhonePe SDK is not initialized, have you called PhonePeKt.init(...) method before?")
}

/**
 * Any exception from the config call is logged and swallowed, so a caller such as EventSyncTask
 * still goes on to its next step.
 */
internal suspend fun syncConfig() {
    try {
        NativeLogger.log(null, "PpeInternal", "syncing config")
        val factory = getAppFactory()
        NativeLogger.log(null, "APIHelperV2", "starting sync sdk config api call")
        SdkConfigApi.syncSdkConfig(factory)
    } catch (e: Exception) {
        NativeLogger.log(e, "PpeInternal", "failure in sync config api")
    }
}

internal fun startAppComm(
    objectFactory: ComponentContainer?,
    request: Request,
    callback: (Any?) -> Unit
) {
    // A null container is reported as an SDK_EXCEPTION event, and then the callback gets null at
    // once without any coroutine being launched.
    if (objectFactory == null) {
        val params = mapOf<String, Any>(
            "sdkExceptionType" to "NULL_OBJECT_FACTORY"
        )
        
        // getAppFactory can itself throw here, but that is caught along with any tracking failure.
        try {
            val tracker = getAppFactory().resolve(AnalyticsTracker::class.java)
            val event = tracker.createEvent("SDK_EXCEPTION")
            for ((key, value) in params) {
                event.setParam(value, key)
            }
            tracker.track(event)
        } catch (e: Exception) {
            // Ignore tracking errors
        }
        
        callback(null)
        return
    }
    
    val requestId = request.requestId
    val appCommParams = mapOf(
        "request" to requestId
    )
    
    try {
        val tracker = getAppFactory().resolve(AnalyticsTracker::class.java)
        val event = tracker.createEvent("APP_COMM_STARTED")
        for ((key, value) in appCommParams) {
            event.setParam(value, key)
        }
        tracker.track(event)
    } catch (e: Exception) {
        // Ignore tracking errors
    }
    
    // The task runs in a new scope on the IO dispatcher, so this function returns before
    // AppCommTask invokes the callback.
    CoroutineScope(Dispatchers.IO).launch(
        block = AppCommTask(objectFactory, request, callback)
    )
}

internal fun getResolvableApps(objectFactory: ComponentContainer): ArrayList<UpiAppInfo> {
    val intent = Intent()
    intent.data = AppLinks.INTENT_URI
    
    val activities = PackageHelper.queryActivities(objectFactory, intent)
    val resolvableApps = ArrayList<UpiAppInfo>()
    
    val appContext = ComponentContainer.context
    val packageManager = appContext?.packageManager
    
    // If either the package manager or the query result is null, an empty list is returned rather
    // than null.
    if (packageManager != null && activities != null) {
        for (activityInfo in activities) {
            val activity = activityInfo.activityInfo
            val packageName = activity.packageName
            val appName = packageManager.getApplicationLabel(activity.applicationInfo).toString()
            val lastUpdateTime = PackageHelper.getLastUpdateTime(objectFactory, packageName)
            val appInfo = UpiAppInfo(packageName, appName, lastUpdateTime)
            resolvableApps.add(appInfo)
        }
    }
    
    return resolvableApps
}

internal fun setFlowId(objectFactory: ComponentContainer, rawFlowId: String) {
    val specialCharsRegex = "[^A-Za-z0-9]"
    val pattern = Pattern.compile(specialCharsRegex)
    val matcher = pattern.matcher(rawFlowId)
    // Removes every character outside ASCII letters and digits, for example "ab-12_cd" becomes
    // "ab12cd".
    val cleanFlowId = matcher.replaceAll("")
    
    val maxLength = 64
    // Ids of 64 characters or more are cut to exactly 64, so a cleaned 70-character id keeps its
    // first 64 characters.
    val flowId = if (maxLength <= cleanFlowId.length) {
        cleanFlowId.substring(0, maxLength)
    } else {
        cleanFlowId
    }
    
    ComponentContainer.set(flowId, "flowId")
}

internal fun isTrustedSigner(objectFactory: ComponentContainer): Boolean {
    try {
        val packageName = PackageHelper.getAppPackageName(objectFactory)
        
        // On API 28 and above the signer comes from signingInfo, and older versions read the
        // signatures array. In both cases only the first entry is checked.
        val signature = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ComponentContainer.context!!.packageManager
                .getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                .signingInfo!!
                .apkContentsSigners[0]
        } else {
            ComponentContainer.context!!.packageManager
                .getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
                .signatures!![0]
        }
        
        // The SHA-1 digest of the certificate bytes is Base64-encoded with NO_WRAP, so no line
        // breaks are added that would stop an exact match against the fixed strings.
        val sha1Hash = MessageDigest.getInstance("SHA-1")
        sha1Hash.update(signature.toByteArray())
        
        val base64Signature = Base64.encodeToString(sha1Hash.digest(), Base64.NO_WRAP)
        
        objectFactory.resolve(SignatureConfig::class.java)
        val trustedHashes = setOf(
            "0aYrwn6Wrr67g9zdoDq/ImCVAys=",
            "TlC27Rq6uUWXaL/A2RDdGlMWuX8=",
            "su9lJtCZUUoHLz+lpRyGVNv/paA=",
            "tnXmXKRRgFpqurI+dt7L6nrkogw="
        )
        
        return trustedHashes.contains(base64Signature)
    } catch (e: Exception) {
    }
    
    // Reached when any step above throws, such as a null context, missing signing info or an
    // unknown package, so every failure yields false.
    return false
}

internal fun isProduction(objectFactory: ComponentContainer): Boolean {
    return when (getEnvironment(objectFactory)) {
        // Both RELEASE and UAT count as production, and any other environment type returns false.
        EnvironmentType.RELEASE, EnvironmentType.UAT -> true
        else -> false
    }
}
