/*
 * Implements ITillManager for a USB till by turning each outgoing response, command or status into
 * a string extra on a SERVICE_ACTION_SEND_COMMAND broadcast, which the receiver in USBService
 * writes to the UART. disconnect sends SERVICE_ACTION_DISCONNECT the same way. startService has to
 * run first, because that receiver is only registered once USBService has started, and broadcasts
 * sent before then reach no one. The optional listener is registered through
 * TillBluetoothReceiver. The Bluetooth-specific members return fixed values or do nothing.
 */
package com.example.isw_smart_till.service.usb

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.os.Build
import com.example.isw_smart_till.enums.TillStatus
import com.example.isw_smart_till.interfaces.ITillManager
import com.example.isw_smart_till.interfaces.TillCallBackListener
import com.example.isw_smart_till.interfaces.TillCommand
import com.example.isw_smart_till.models.response.TillTransactionResponse
import com.example.isw_smart_till.service.bluetooth.TillBluetoothReceiver
import com.example.isw_smart_till.utils.ServiceUtil

/**
 * Talks to the USB till only through broadcasts handled by USBService. The service does the serial
 * I/O. Without a listener, startService registers none.
 */
class USBManager(private val context: Context, private val listener: TillCallBackListener? = null)  : ITillManager{
    /**
     * Connects through UartTester, then starts USBService only if ServiceUtil says it is not
     * already running, so repeated calls send no second start intent. From Android O a background
     * start has to use startForegroundService, and USBService.onStartCommand calls startForeground
     * to meet that rule.
     */
    override fun startService() {
        UartTester.getInstance(context).connect()
        val serviceIsRunning = ServiceUtil.isMyServiceRunning(context, USBService::class.java)
        listener?.let { TillBluetoothReceiver.registerBluetoothSDKListener(context,it) }
        if(!serviceIsRunning){
            val intent = Intent(context, USBService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }
    }

    /**
     * Sends the XML as it is, without the leading "\r\n" that sendCommand adds.
     */
    override fun sendTransactionResponse(command: TillTransactionResponse) {
        val intent = Intent(USBService.SERVICE_ACTION_SEND_COMMAND)
        intent.putExtra(USBService.EXTRA_MESSAGE,command.toXMLString())
        println("I am to send a message out ${command.toXMLString()}")
        context.sendBroadcast(intent)
    }
    /**
     * The when is an expression, so it must cover every TillCommand subtype; a new subtype needs a
     * branch here before this compiles. In the Test branch trim() runs first, so the first line
     * has no indent, trimIndent strips nothing and the inner lines keep their spaces.
     */
    override fun sendCommand(command: TillCommand) {
        val intent = Intent(USBService.SERVICE_ACTION_SEND_COMMAND)
        println("I am to send a message out $command")
        // Every payload begins with "\r\n", followed by the command's own XML or text.
        val commandString:String = "\r\n" + when(command){
            is TillCommand.TransactionResponseCommand -> command.response.toXMLString()
            is TillCommand.TransactionRequestCommand -> command.request.toXMLString()
            is TillCommand.PurchaseCommand -> command.request.toXMLString()
            is TillCommand.RawResponseCommand -> command.response
            is TillCommand.Test -> {
                """<request>
                        <command>purchase</command>
                        <amount>100</amount>
                        <accounttype>card</accounttype>
                        <staff>12233</staff>
                    </request>
                """.trim().trimIndent()
            }
        }
        intent.putExtra(USBService.EXTRA_MESSAGE,commandString)
        context.sendBroadcast(intent)
    }

    /**
     * The status payload also goes out without the "\r\n" prefix.
     */
    override fun sendStatusResponse( status: TillStatus,message: String?) {
        val intent = Intent(USBService.SERVICE_ACTION_SEND_COMMAND)
        intent.putExtra(USBService.EXTRA_MESSAGE,status.toXml(message))
        println("I am to send a message out ${status.toXml(message)}")
        context.sendBroadcast(intent)
    }

    /**
     * The device argument is not used; both connect overloads make the same UartTester call.
     */
    override fun connect(device: BluetoothDevice) {
        UartTester.getInstance(context).connect()
    }
    override fun connect() {
        UartTester.getInstance(context).connect()
    }

    override fun getPairedDevice(): List<BluetoothDevice> {
        return emptyList()
    }

    override fun getConnectedDevice(): String? {
        return "emptyList()"

    }
    override fun broadcastConnectedDevice() {
    }

    override fun makeBluetoothDiscoverable() {
        //no-op
    }

    /**
     * USBService answers this with stopSelf, and its onDestroy then interrupts the reader thread
     * and unregisters the receiver.
     */
    override fun disconnect() {
        val intent = Intent(USBService.SERVICE_ACTION_DISCONNECT)
        context.sendBroadcast(intent)
    }
}
