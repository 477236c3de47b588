/*
 * Lists payment options, each holding its lowercase xmlName value.
 */
package com.example.isw_smart_till.enums

enum class TillPaymentOptions(val xmlName: String) {
    QR("qr"),
    USSD("ussd"),
    CARD("card"),
    CASH("cash"),
    TRANSFER("transfer"),
    PAYCODE("paycode")
}
