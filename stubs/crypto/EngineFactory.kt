// Stand-in for a crypto library's engine factory (obfuscated as crypto.EngineFactory).
package crypto

import java.security.NoSuchAlgorithmException
import java.security.Provider

interface EngineFactory {
    @Throws(NoSuchAlgorithmException::class)
    fun getInstance(s: String, provider: Provider?): Any
}
