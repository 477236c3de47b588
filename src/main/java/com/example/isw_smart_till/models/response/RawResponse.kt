/*
 * Immutable value wrapper carrying a single response string, compared by content.
 */
package com.example.isw_smart_till.models.response

data class RawResponse(
    val response: String
)
