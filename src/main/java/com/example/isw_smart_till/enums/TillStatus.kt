/*
 * Pairs each till status with a two-digit code and a default message, and renders them as a
 * statusResponse XML snippet.
 */
package com.example.isw_smart_till.enums

enum class TillStatus(val code: String, val defaultMessage: String) {
    TRANSACTION_FAILED("06", "Transaction Failed"),
    CONNECTED("13", "Connected"),
    INSERT_CARD("07", "Insert Card"),
    ENTER_PIN("08", "Enter Pin"),
    PROCESSING("09", "Processing"),
    SENDING_TRANSACTION(
        code = "10",
        defaultMessage = "Sending Transaction"
    ),
    PROCESS_CANCELED(
        code = "11",
        defaultMessage = "Process canceled"
    ),
    COMMAND_NOT_FOUND(
        code = "12",
        defaultMessage = "Command Not Found"
    );

    /**
     * Falls back to defaultMessage only when message is null, so an empty string gives an empty
     * message element. trimIndent strips the shared indentation, and ENTER_PIN with no message
     * gives status 08 and message Enter Pin.
     */
    fun toXml(message: String? = null): String {
        return """
            <statusResponse>
                <status>$code</status>
                <message>${message ?: defaultMessage}</message>
            </statusResponse>
        """.trimIndent()
    }
}
