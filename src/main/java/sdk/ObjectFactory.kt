/*
 * ObjectFactory is this package's name for ComponentContainer.
 */
package sdk

typealias ObjectFactory = app.sdk.core.ComponentContainer
