/*
 * SdkUtils names the same SdkConfig object.
 */
package sdk

typealias SdkUtils = SdkConfig
