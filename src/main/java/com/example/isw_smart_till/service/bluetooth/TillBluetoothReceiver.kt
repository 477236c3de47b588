/*
 * Routes events from the Bluetooth service, delivered as local broadcasts, to a single
 * TillCallBackListener. One shared receiver lives in the companion object: the first
 * registerBluetoothSDKListener call creates and registers it, and later calls only swap the
 * listener, so only the most recently set listener gets events. Unregistering with the current
 * listener clears it and tears the receiver down; any other listener leaves it in place. For
 * MESSAGE_READ the text is parsed first as a transaction response, then as a request, and
 * otherwise passed on raw, and the resulting TillCommand goes to onCommandReceived.
 */
package com.example.isw_smart_till.service.bluetooth

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.example.isw_smart_till.interfaces.TillCallBackListener
import com.example.isw_smart_till.interfaces.TillCommand
import com.example.isw_smart_till.utils.TillXmlCommandParser
import java.io.ByteArrayInputStream
import java.util.Locale

class TillBluetoothReceiver {

    companion object{
        /**
         * Null before the first registration and again after a successful unregister; non-null
         * means it is registered with LocalBroadcastManager.
         */
        private var mBluetoothSDKBroadcastReceiver: BluetoothSDKBroadcastReceiver? = null
        fun registerBluetoothSDKListener(context: Context?, listener: TillCallBackListener) {

            // The filter is built and the receiver registered only once, so repeated calls never
            // add a second receiver.
            if (mBluetoothSDKBroadcastReceiver == null) {
                mBluetoothSDKBroadcastReceiver = BluetoothSDKBroadcastReceiver()

                val intentFilter = IntentFilter().apply {
                    addAction("MESSAGE_DEVICE_NAME")
                    addAction("MESSAGE_READ")
                    addAction("MESSAGE_DISCONNECTED")
                    addAction("MESSAGE_STATE_CHANGE")
                }

                // Because it is registered with LocalBroadcastManager, only broadcasts sent
                // through that in-process manager reach this receiver.
                LocalBroadcastManager.getInstance(context!!)
                    .registerReceiver(mBluetoothSDKBroadcastReceiver!!, intentFilter)
            }
            mBluetoothSDKBroadcastReceiver!!.setBluetoothSDKListener(listener)
        }

        fun unregisterBluetoothSDKListener(context: Context?, listener: TillCallBackListener) {
            if (mBluetoothSDKBroadcastReceiver != null) {
                // Only when the given listener is the current one is the receiver unregistered and
                // the static reference cleared, so the next register call builds a fresh receiver.
                if (mBluetoothSDKBroadcastReceiver!!.removeBluetoothSDKListener(listener)) {
                    LocalBroadcastManager.getInstance(context!!)
                        .unregisterReceiver(mBluetoothSDKBroadcastReceiver!!)
                    mBluetoothSDKBroadcastReceiver = null
                }
            }
        }

        class BluetoothSDKBroadcastReceiver : BroadcastReceiver() {
            /**
             * A single slot: setting a listener replaces the previous one rather than adding to
             * it.
             */
            private var mGlobalListener: TillCallBackListener? = null

            fun setBluetoothSDKListener(listener: TillCallBackListener) {
                this.mGlobalListener = listener
            }

            /* Returns true if there are no listeners left */
            fun removeBluetoothSDKListener(listener: TillCallBackListener): Boolean {
                // Listeners are compared with ==, so a different listener leaves the slot as it is
                // and false is returned.
                if (mGlobalListener == listener) {
                    mGlobalListener = null
                }
                return mGlobalListener == null
            }

            /**
             * Requires mGlobalListener to be set, since every handled action dereferences it with
             * !!.
             */
            override fun onReceive(context: Context?, intent: Intent?) {
                // Both extras are read for every action, and either may be null when the sender
                // did not include it.
                val device: BluetoothDevice? = intent!!.getParcelableExtra("EXTRA_DEVICE")

                val message = intent.getStringExtra("EXTRA_MESSAGE")

                when (intent.action) {
                    "MESSAGE_DISCONNECTED" -> mGlobalListener!!.onDisConnected()
                    "MESSAGE_STATE_CHANGE" -> mGlobalListener!!.onStateChanged()
                    "MESSAGE_DEVICE_NAME" -> {
                        // When the device extra is missing, onConnected still fires, with an empty
                        // name.
                        if (device != null) {
                            mGlobalListener!!.onConnected(device.name)
                        } else {
                            mGlobalListener!!.onConnected("")
                        }
                    }
                    "MESSAGE_READ" -> {
                        // The raw text, when present, reaches onMessageReceived before any parsing
                        // happens.
                        message?.let { mGlobalListener!!.onMessageReceived(it) }
                        println(message?.trim())
                        val parser = TillXmlCommandParser()
                        val xmlInputStream = ByteArrayInputStream(
                            message?.trim()?.toByteArray(Charsets.UTF_8)
                        )
                        println("XML Content: $message")
                        // Both parsers run on every message, and a parsed transaction response
                        // wins over a parsed request.
                        val commandMessage = parser.parsForTransactionResponseCommand(xmlInputStream)
                        val commandRequestMessage = message?.let { parser.parseForRequest(message) }
                        println("command message ==> $commandMessage")
                        println("command request message ==> $commandRequestMessage")
                        val command = if (commandMessage != null) {
                            TillCommand.TransactionResponseCommand(commandMessage);
                        } else {

                            if (commandRequestMessage != null) {
                                // Example: with no response parsed and a request command of
                                // "CloseSerialConnection", lowercasing gives
                                // "closeserialconnection", which is in systemCommand, so onReceive
                                // returns without calling onCommandReceived.
                                val commandStatus = commandRequestMessage.command?.lowercase(Locale.getDefault())
                                val systemCommand = listOf("closeserialconnection")
                                if(systemCommand.contains(commandStatus)){
                                    return
                                }

                                TillCommand.TransactionRequestCommand(commandRequestMessage)
                            } else {
                                // Reached only when neither parser produced a result, and it
                                // relies on EXTRA_MESSAGE being present.
                                TillCommand.RawResponseCommand(message!!)
                            }
                        }
                        mGlobalListener!!.onCommandReceived(command)
                    }
                    else -> Log.i("s", "I got a broadcast")
                }
            }

        }

    }

}
