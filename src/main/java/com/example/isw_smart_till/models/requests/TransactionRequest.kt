/*
 * Holds a till transaction request and renders it as an XML request document, while the companion
 * turns a free-text payment name into a TillPaymentOptions value.
 */
package com.example.isw_smart_till.models.requests

import com.example.isw_smart_till.enums.TillPaymentOptions
import java.util.Locale

data class TransactionRequest(
    var amount: String? = null, var paymentOption: TillPaymentOptions? = null, var accountType: String? = null, var staff: String? = null,
    var command: String? = null, var tillRef: String? = null, var additionalInfo: String? = null, var tillID: String? = null) {

    /**
     * Each value goes into the XML as it stands, so a null field, or a null paymentOption through
     * the safe call, appears as the text "null". Some element names differ from the property
     * names: accountType goes in accounttype and additionalInfo in additionalData.
     */
    fun toXMLString(): String {
        return """<request>
                    <command>$command</command>
                    <amount>$amount</amount>
                    <paymentOption>${paymentOption?.xmlName}</paymentOption>
                    <accounttype>$accountType</accounttype>
                    <staff>$staff</staff>
                    <tillRef>$tillRef</tillRef>
                    <additionalData>$additionalInfo</additionalData>
                    <tillID>$tillID</tillID>
                </request>"""
    }

    companion object {
         /**
          * Uses the same case-insensitive mapping as TillRequestCommand.getPaymentOption, so "QR"
          * gives QR and an unrecognised name defaults to CARD.
          */
         fun getPaymentOptionFromString(paymentOption: String): TillPaymentOptions {
            return when (paymentOption.toLowerCase(Locale.getDefault())) {
                "cash" -> TillPaymentOptions.CASH
                "card" -> TillPaymentOptions.CARD
                "transfer" -> TillPaymentOptions.TRANSFER
                "ussd" -> TillPaymentOptions.USSD
                "paycode" -> TillPaymentOptions.PAYCODE
                "qr" -> TillPaymentOptions.QR
                else -> TillPaymentOptions.CARD
            }
        }
    }
}
