/*
 * Defines the closed set of till commands, so a when over TillCommand can cover every case.
 */
package com.example.isw_smart_till.interfaces

import com.example.isw_smart_till.models.requests.TransactionRequest
import com.example.isw_smart_till.models.response.TillTransactionResponse

sealed class TillCommand {

    /**
     * Carries no data, so a single shared instance suffices.
     */
    object Test : TillCommand()

    class TransactionRequestCommand(
        val request: TransactionRequest
    ) : TillCommand()

    class PurchaseCommand(
        val request: TransactionRequest
    ) : TillCommand()

    class TransactionResponseCommand(
        val response: TillTransactionResponse
    ) : TillCommand()

    /**
     * Holds the response as an unparsed string instead of a TillTransactionResponse.
     */
    class RawResponseCommand(val response: String) : TillCommand()

}
