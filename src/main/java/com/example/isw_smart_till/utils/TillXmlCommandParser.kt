/*
 * Turns till XML into request and response objects with XmlPullParser loops that all follow one
 * pattern: a start tag creates the result object, each text event is kept in a local variable, and
 * each end tag copies that last text into the field named by the element. Fields closed before the
 * result exists are dropped by the safe calls. parseForRequest builds a fresh parser per call,
 * while the two stream methods share one parser field, so calls on one instance must not overlap.
 */
package com.example.isw_smart_till.utils

import com.example.isw_smart_till.models.requests.TransactionRequest
import com.example.isw_smart_till.models.response.TillTransactionResponse
import java.io.InputStream
import java.io.StringReader
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

class TillXmlCommandParser {
    /**
     * Shared by parseForCommand and parsForTransactionResponseCommand; each call's setInput resets
     * it, so a parse running on one thread is disturbed by a call from another.
     */
    private val xmlFactoryObject = XmlPullParserFactory.newInstance()
    private val myParser = xmlFactoryObject.newPullParser()

    /**
     * Parses a complete XML string; returns null when no request element appears, and a later
     * request element replaces any earlier one with a fresh object.
     */
    fun parseForRequest(xmlText: String): TransactionRequest? {
        var request: TransactionRequest? = null
        val xmlDocument = StringReader(xmlText)

        val factory = XmlPullParserFactory.newInstance()
        val parser = factory.newPullParser()
        parser.setInput(xmlDocument)

        // Example: <request><amount>500</amount></request> gives START request (new object), TEXT
        // 500, END amount (amount = 500), END request (no match), so amount is 500.
        var eventType = parser.eventType
        // Holds the last text event seen, including whitespace between tags, so an element with no
        // text of its own takes whatever text came before it.
        var text = ""
        while (eventType != XmlPullParser.END_DOCUMENT) {
            // Read before the switch: it is the element name on START_TAG and END_TAG and null on
            // TEXT.
            val name = parser.name

            when (eventType) {
                XmlPullParser.START_TAG -> {
                    if (parser.name == "request") {
                        request = TransactionRequest()
                    }
                }

                XmlPullParser.TEXT -> {
                    text = parser.text
                }

                XmlPullParser.END_TAG -> {
                    println("Is this the name?  ===> $name")
                    println("Is this the text?  ===> $text")

                    when (name) {
                        "amount" -> {
                            request?.amount = text
                        }

                        "command" -> {
                            // Only this method reads a command element; parseForCommand ignores
                            // it.
                            request?.command = text
                        }

                        "accounttype" -> {
                            request?.accountType = text
                        }

                        "paymentOption" -> {
                            request?.paymentOption = TransactionRequest.getPaymentOptionFromString(text)
                        }

                        "staff" -> {
                            request?.staff = text
                        }

                        "additionalData" -> {
                            request?.additionalInfo = text
                        }

                        "tillRef" -> {
                            request?.tillRef = text
                        }
                    }
                }
            }
            eventType = parser.next()
        }
        return request
    }

    fun parseForCommand(stream: InputStream): TransactionRequest? {
        var command: TransactionRequest? = null

        // A null encoding leaves the parser to detect the stream's encoding from the XML itself.
        myParser.setInput(stream, null)


        var eventType = myParser.eventType
        var text = ""

        while (eventType != XmlPullParser.END_DOCUMENT) {
            val name = myParser.name

            when (eventType) {
                XmlPullParser.START_TAG -> {
                    when (name) {
                        "request" -> {
                            println("It is a request")
                            // A request element always starts a new object, even after a
                            // root-named one, discarding fields set so far.
                            command = TransactionRequest()
                        }

                        // Only the first element makes a command, so a root other than
                        // request names itself in accountType.
                        else -> if (command == null) {
                            println("It is not a request it is ==> $name ")
                            command = TransactionRequest()
                            // A later accounttype element overwrites this element name.
                            command.accountType = name
                        }
                    }

                }

                XmlPullParser.TEXT -> {
                    text = myParser.text
                }

                XmlPullParser.END_TAG -> {
                    when (name) {
                        "amount" -> {
                            command?.amount = text
                        }

                        "accounttype" -> {
                            command?.accountType = text
                        }

                        "paymentOption" -> {
                            command?.paymentOption = TransactionRequest.getPaymentOptionFromString(text)
                        }

                        "staff" -> {
                            command?.staff = text
                        }

                        "additionalData" -> {
                            command?.additionalInfo = text
                        }

                        "tillRef" -> {
                            command?.tillRef = text
                        }
                    }
                }
            }
            eventType = myParser.next()
        }
        return command
    }

    /**
     * Returns null unless a transResponse element appears; other elements set only the fields
     * whose tag names match exactly, case included.
     */
    fun parsForTransactionResponseCommand(stream: InputStream): TillTransactionResponse? {
        var response: TillTransactionResponse? = null
        myParser.setInput(stream, null)


        var eventType = myParser.eventType
        var text = ""

        while (eventType != XmlPullParser.END_DOCUMENT) {
            val name = myParser.name

            when (eventType) {
                XmlPullParser.START_TAG -> {
                    when (name) {
                        "transResponse" -> {
                            response = TillTransactionResponse()
                        }
                    }

                }

                XmlPullParser.TEXT -> {
                    text = myParser.text
                }

                XmlPullParser.END_TAG -> {
                    when (name) {
                        "Stan" -> {
                            response?.Stan = text
                        }

                        "AuthCode" -> {
                            response?.AuthCode = text
                        }

                        "RespMessage" -> {
                            response?.RespMessage = text
                        }

                        "RespCode" -> {
                            response?.RespCode = text
                        }

                        "Amount" -> {
                            response?.Amount = text
                        }

                        "TerminalId" -> {
                            response?.TerminalId = text
                        }

                        "MaskPan" -> {
                            // The element is MaskPan while the field it fills is MaskedPan.
                            response?.MaskedPan = text
                        }

                        "staff" -> {
                            response?.Staff = text
                        }

                        "paymentOption" -> {
                            // The text goes through TillTransactionResponse.getPaymentOption
                            // instead of being stored as a string.
                            response?.PaymentOption = TillTransactionResponse.getPaymentOption(text)
                        }
                    }
                }
            }
            eventType = myParser.next()
        }
        return response
    }
}
