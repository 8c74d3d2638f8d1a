/*
 * Lets sdk code call AnalyticsTracker by the name AnalyticsManager.
 */
package sdk

typealias AnalyticsManager = app.sdk.core.AnalyticsTracker
