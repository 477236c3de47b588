/*
 * Turns a till request whose fields are all nullable into a PurchaseResponseCommand, mapping the
 * payment option text to a TillPaymentOptions value.
 */
package com.example.isw_smart_till.models.commands

import com.example.isw_smart_till.enums.TillPaymentOptions
import com.example.isw_smart_till.models.response.PurchaseResponseCommand
import java.util.Locale

data class TillRequestCommand(
    var command: String? = null, var amount: String? = null, var paymentOption: String? = null,
    var accountType: String? = null, var staff: String? = null) {

    fun toCommand(): PurchaseResponseCommand {
        // Needs amount, paymentOption and staff to be set, because a null in any of them makes !!
        // throw NullPointerException.
        return PurchaseResponseCommand(amount!!, getPaymentOption(paymentOption!!), staff!!)
    }

    fun getPaymentOption(option : String): TillPaymentOptions {
        // Matching ignores case under the default locale, so "CASH" gives CASH, and unknown text
        // such as "wallet" falls back to CARD.
        return when (option.toLowerCase(Locale.getDefault())) {
            "card" -> TillPaymentOptions.CARD
            "cash" -> TillPaymentOptions.CASH
            "transfer" -> TillPaymentOptions.TRANSFER
            "ussd" -> TillPaymentOptions.USSD
            "qr" -> TillPaymentOptions.QR
            "paycode" -> TillPaymentOptions.PAYCODE
            else -> TillPaymentOptions.CARD
        }
    }
}
