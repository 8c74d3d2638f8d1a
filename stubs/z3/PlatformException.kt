// Stand-in for a Flutter plugin's exception with an error code (obfuscated as z3.PlatformException).
package z3

class PlatformException(val code: String, message: String) : Exception(message)
