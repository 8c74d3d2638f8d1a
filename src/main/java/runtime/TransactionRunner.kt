package runtime

/** The SDK's logger under the name the task runnables use. */
typealias TransactionRunner = logging.NativeLogger
