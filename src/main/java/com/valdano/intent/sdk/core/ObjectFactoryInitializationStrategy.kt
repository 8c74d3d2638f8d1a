package com.valdano.intent.sdk.core

import app.sdk.core.BundleData
import app.sdk.core.ComponentContainer

/**
 * A class that the container sets up after creating it; isCacheable() tells whether the container
 * keeps it.
 */
interface ObjectFactoryInitializationStrategy {
    fun initialize(container: ComponentContainer, data: BundleData)

    fun isCacheable(): Boolean
}
