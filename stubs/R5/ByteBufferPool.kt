// Stand-in for a library's buffer pool (obfuscated as R5.ByteBufferPool): holds its byte array pool
// and the size of its buffers.
package R5

import D6.ByteArrayPool

class ByteBufferPool(arrayPool: ByteArrayPool, val bufferSize: Int)
