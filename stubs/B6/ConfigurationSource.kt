// Stand-in for a library interface (obfuscated as B6.ConfigurationSource): makes a crypto engine.
package B6

import java.security.NoSuchAlgorithmException
import java.security.Provider

interface ConfigurationSource {
    @Throws(NoSuchAlgorithmException::class)
    fun getInstance(algorithm: String, provider: Provider?): Any
}
