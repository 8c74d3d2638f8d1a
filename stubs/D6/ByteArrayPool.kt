// Stand-in for a library's byte array pool (obfuscated as D6.ByteArrayPool).
package D6

class ByteArrayPool
