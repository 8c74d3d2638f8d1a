/*
 * An unchecked exception that carries only its message, with no cause.
 */
package model

class NotInitializedException(message: String) : RuntimeException(message)
