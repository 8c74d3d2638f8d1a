package app.sdk.core

/** The data that the container hands to each ObjectFactoryInitializationStrategy it creates. */
class BundleData
