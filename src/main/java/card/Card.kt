/*
 * Card details as entered, all as strings, and the payload form that carries the encrypted number
 * and CVV with key data.
 */
package card

data class CardDetails(
    val cardNumber: String,
    val cvv: String,
    val expiryMonth: String,
    val expiryYear: String,
    val cardHolderName: String,
)

data class CardPayload(
    val encryptedCardNumber: String,
    val cardHolderName: String,
    val encryptedCvv: String,
    val expiryMonth: String,
    val expiryYear: String,
    val merchantUserId: String,
    val keyVersion: Long?,
    val base64EncKey: String?,
)
