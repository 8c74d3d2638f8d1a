package config

import android.net.Uri

object AppLinks {
    /** The UPI payment intent that payment apps answer. */
    val INTENT_URI: Uri = Uri.parse("upi://pay")

    /** Where the payment app answers the SDK's app-to-app requests. */
    val APP_COMM_URI: Uri = Uri.parse("content://com.valdano.app.sdk.appcomm")
}
