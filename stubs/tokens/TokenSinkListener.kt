// Stand-in for the Flutter App Check plugin's token listener (name as the code uses it): sends each
// new token to the sink as {"token": value}.
package tokens

import appcheck.AppCheckManager
import events.EventEmitter

class TokenSinkListener(private val sink: EventEmitter) : AppCheckManager.TokenListener {
    override fun onTokenChanged(token: AppCheckManager.Token) = sink.success(mapOf("token" to token.token))
}
