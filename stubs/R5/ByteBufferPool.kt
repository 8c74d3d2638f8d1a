// Stand-in for a library's buffer pool (obfuscated as R5.ByteBufferPool): buffers of bufferSize
// bytes taken from a byte array pool.
package R5

import D6.ByteArrayPool

class ByteBufferPool(val arrayPool: ByteArrayPool, val bufferSize: Int)
