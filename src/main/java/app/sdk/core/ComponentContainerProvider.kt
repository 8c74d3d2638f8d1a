/*
 * Hands out the global container from getAppFactory to callers that hold none.
 */
package app.sdk.core

object ComponentContainerProvider {
    fun get(): ComponentContainer = getAppFactory()
}
