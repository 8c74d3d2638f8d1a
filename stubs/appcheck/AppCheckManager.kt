// Stand-ins for Firebase App Check (names as the code uses them): the token listener lists, the refresh
// manager told their count, the cached token, and a token result. The token service is left out:
// updateToken caches a new token and tells every listener.
package appcheck

import java.util.concurrent.CopyOnWriteArrayList

class AppCheckManager {
    val listeners = CopyOnWriteArrayList<TokenListener>()
    val tokenListeners = CopyOnWriteArrayList<Any>()
    val refreshManager = RefreshManager()
    var cachedToken = Token("", 0)
        private set

    fun hasValidToken() = cachedToken.expiresAt > System.currentTimeMillis()

    fun updateToken(token: Token) {
        cachedToken = token
        for (listener in listeners) listener.onTokenChanged(token)
    }

    class Token(val token: String, val expiresAt: Long)

    fun interface TokenListener {
        fun onTokenChanged(token: Token)
    }

    class RefreshManager {
        var listenerCount = 0
            private set

        fun onListenerCountChanged(count: Int) {
            listenerCount = count
        }
    }
}

class TokenResult(val value: Any?)
