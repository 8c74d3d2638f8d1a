package pgstate

import helper.RequestHelper

/** What the pay call asks the pay screen to do next. */
sealed class PgState

object PgUpiCollect : PgState()

data class PgIntent(val intentUrl: String, val openIntentWithApp: String) : PgState()

data class PgRedirect(val redirectUrl: String, val helper: RequestHelper) : PgState()

data class PgResponse(val response: String) : PgState()

data class PgError(val message: String) : PgState()

data class PgEvent(val state: PgState)
