/*
 * Holds a payment app's package name, display name and last update time.
 */
package model

data class UpiAppInfo(val packageName: String, val appName: String, val lastUpdateTime: Long)
