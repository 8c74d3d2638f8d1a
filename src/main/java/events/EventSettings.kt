/*
 * Lets event code refer to IntentSDKConfig as EventSettings.
 */
package events

typealias EventSettings = model.IntentSDKConfig
