// Stand-in for the payment app's side of the SDK's app-to-app requests: a ContentProvider that
// answers ContentResolver.call(AppLinks.APP_COMM_URI, requestId, payload) from what the request
// carries. The payment app is outside code; register this under that URI's authority to play it.
package paymentapp

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import java.security.MessageDigest
import org.json.JSONObject

class PaymentAppProvider : ContentProvider() {
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        val request = JSONObject(arg ?: "{}")
        val answer = when (method) {
            // The payment app's id for the merchant's user; no user, no id.
            "MAPPING_ID" -> JSONObject().put("mappingId", mappingId(request.optString("merchantUserId")))
            else -> JSONObject().put("error", "UNKNOWN_REQUEST").put("requestId", method)
        }
        return Bundle().apply { putString("response", answer.toString()) }
    }

    private fun mappingId(user: String): String =
        if (user.isBlank()) ""
        else "U" + MessageDigest.getInstance("SHA-256").digest(user.toByteArray())
            .take(8).joinToString("") { "%02X".format(it) }

    override fun onCreate() = true

    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
