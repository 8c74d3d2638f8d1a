/*
 * Gives IntentSDKConfig the name the analytics code uses for it.
 */
package analytics

typealias AnalyticsConfigProvider = model.IntentSDKConfig
