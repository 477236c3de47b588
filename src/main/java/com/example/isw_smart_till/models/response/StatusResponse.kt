/*
 * Immutable pair of status and message strings, compared and printed by value.
 */
package com.example.isw_smart_till.models.response

data class StatusResponse(
    val status: String,
    val message: String
)
