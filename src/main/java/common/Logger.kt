/*
 * Gives NativeLogger the name Logger for this package's callers.
 */
package common

typealias Logger = logging.NativeLogger
