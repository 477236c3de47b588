/*
 * Mutable holder pairing a purchase amount string with a payment option and staff string.
 */
package com.example.isw_smart_till.models.response

import com.example.isw_smart_till.enums.TillPaymentOptions

data class PurchaseResponseCommand(
    var amount: String,
    var paymentOption: TillPaymentOptions,
    var staff: String,
)
