/*
 * Mutable transaction result whose fields default to empty strings and card payment. toXMLString
 * renders it as an XML fragment, and a companion maps option text to the payment enum.
 */
package com.example.isw_smart_till.models.response

import com.example.isw_smart_till.enums.TillPaymentOptions
import java.util.Locale

data class TillTransactionResponse(
    var Stan: String? = "",
    var RespCode: String? = "",
    var AuthCode: String? = "",
    var RespMessage: String? = "",
    var MaskedPan: String? = "",
    var Amount: String? = "",
    var TerminalId: String? = "",
    var TransactionRef: String? = "",
    var RRN: String? = "",
    var Staff: String? = "",
    var PaymentOption: TillPaymentOptions? = TillPaymentOptions.CARD,
    var CardScheme: String? = "",
) {
    /**
     * Each field is inserted as its string form, so a null field becomes the text null and
     * PaymentOption prints as its enum name, such as CARD. The TransactionRef value goes under the
     * TransRef tag, and without trimIndent the leading newline and indentation stay in the result.
     */
    fun toXMLString(): String {
        return """
            <transResponse>
                <Stan>$Stan</Stan>
                <RespMessage>$RespMessage</RespMessage> 
                <RespCode>$RespCode</RespCode>
                <Amount>$Amount</Amount> 
                <TerminalId>$TerminalId</TerminalId> 
                <MaskedPan>$MaskedPan</MaskedPan>
                <TransRef>$TransactionRef</TransRef> 
                <Staff>$Staff</Staff> 
                <RRN>$RRN</RRN> 
                <PaymentOption>$PaymentOption</PaymentOption>
                <CardScheme>$CardScheme</CardScheme>
            </transResponse>
        """
    }

    companion object {
        fun getPaymentOption(option: String): TillPaymentOptions {
            // Matching ignores case under the default locale, so "QR" gives QR; unmatched text
            // such as "wallet" falls back to CARD.
            return when (option.lowercase(Locale.getDefault())) {
                "card" -> TillPaymentOptions.CARD
                "ussd" -> TillPaymentOptions.USSD
                "qr" -> TillPaymentOptions.QR
                "paycode" -> TillPaymentOptions.PAYCODE
                "cash" -> TillPaymentOptions.CASH
                "transfer" -> TillPaymentOptions.TRANSFER
                else -> TillPaymentOptions.CARD
            }
        }
    }
}
