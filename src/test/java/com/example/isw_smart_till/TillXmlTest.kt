/*
 * Checks the XML layer under plain JUnit. TillXmlCommandParser reads requests, commands and
 * transaction responses; the models write XML and map payment option text; TillStatus renders
 * status XML.
 */
package com.example.isw_smart_till

import com.example.isw_smart_till.enums.TillPaymentOptions
import com.example.isw_smart_till.enums.TillStatus
import com.example.isw_smart_till.models.commands.TillRequestCommand
import com.example.isw_smart_till.models.requests.TransactionRequest
import com.example.isw_smart_till.models.response.PurchaseResponseCommand
import com.example.isw_smart_till.models.response.TillTransactionResponse
import com.example.isw_smart_till.utils.TillXmlCommandParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.xmlpull.v1.XmlPullParserException

class TillXmlTest {
    private val parser = TillXmlCommandParser()

    @Test
    fun aRequestReadsBackAsItWasWritten() {
        val request = TransactionRequest("250", TillPaymentOptions.TRANSFER, "current", "S3", "purchase", "R1", "extra")
        // A request written by toXMLString must parse back equal in every field; a document with
        // another root parses to null.
        assertEquals(request, parser.parseForRequest(request.toXMLString()))
        assertNull(parser.parseForRequest("<statusResponse><amount>1</amount></statusResponse>"))
    }

    @Test
    fun parseForCommandKeepsEveryElementAndNamesAnotherRoot() {
        val xml = "<request><amount>90</amount><staff>Z</staff><paymentOption>ussd</paymentOption></request>"
        // parseForCommand keeps every element of a request. For another root, the root's name,
        // here refund, ends up in accountType.
        val command = parser.parseForCommand(xml.byteInputStream())!!
        assertEquals(listOf("90", "Z", TillPaymentOptions.USSD), listOf(command.amount, command.staff, command.paymentOption))
        val other = parser.parseForCommand("<refund><amount>5</amount></refund>".byteInputStream())!!
        assertEquals(listOf("refund", "5"), listOf(other.accountType, other.amount))
    }

    @Test
    fun aTransactionResponseIsReadFromTheTillsTags() {
        val xml = "<transResponse><Stan>1</Stan><AuthCode>A</AuthCode><RespMessage>OK</RespMessage>" +
            "<RespCode>00</RespCode><Amount>9</Amount><TerminalId>T</TerminalId><MaskPan>5399**1</MaskPan>" +
            "<staff>S</staff><paymentOption>transfer</paymentOption></transResponse>"
        // Tags follow the till's casing, with MaskPan filling MaskedPan; a request root yields
        // null.
        assertEquals(
            TillTransactionResponse(Stan = "1", RespCode = "00", AuthCode = "A", RespMessage = "OK", MaskedPan = "5399**1",
                Amount = "9", TerminalId = "T", Staff = "S", PaymentOption = TillPaymentOptions.TRANSFER),
            parser.parsForTransactionResponseCommand(xml.byteInputStream()))
        assertNull(parser.parsForTransactionResponseCommand("<request/>".byteInputStream()))
    }

    @Test
    fun statusXmlFallsBackToTheDefaultMessage() {
        assertTrue(TillStatus.ENTER_PIN.toXml().contains("<status>08</status>\n    <message>Enter Pin</message>"))
        assertTrue(TillStatus.TRANSACTION_FAILED.toXml("Declined").contains("<status>06</status>\n    <message>Declined</message>"))
        // Given the same empty message, no two statuses may render the same XML.
        assertEquals(TillStatus.entries.size, TillStatus.entries.map { it.toXml("") }.toSet().size)
    }

    @Test
    fun purchaseCommandAndPaymentOptionsFallBackToCard() {
        // Mixed-case text such as PayCode and Cash still maps to its option, while unknown or
        // empty text falls back to CARD in each mapper.
        assertEquals(PurchaseResponseCommand("10", TillPaymentOptions.PAYCODE, "S"),
            TillRequestCommand(amount = "10", paymentOption = "PayCode", staff = "S").toCommand())
        assertEquals(TillPaymentOptions.CARD, TillRequestCommand().getPaymentOption("cheque"))
        assertEquals(TillPaymentOptions.CARD, TransactionRequest.getPaymentOptionFromString(""))
        assertEquals(TillPaymentOptions.CASH, TillTransactionResponse.getPaymentOption("Cash"))
        assertEquals(TillPaymentOptions.CARD, TillTransactionResponse.getPaymentOption("cheque"))
    }

    @Test(expected = XmlPullParserException::class)
    fun malformedXmlIsRefused() {
        // The amount element is never closed, so the parser must throw XmlPullParserException
        // instead of returning null.
        parser.parseForRequest("<request><amount>1</request>")
    }
}
