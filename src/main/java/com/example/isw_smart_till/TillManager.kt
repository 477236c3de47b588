/*
 * Implements ITillConnectionManager by holding one ITillManager transport and forwarding every
 * call to it unchanged. The constructor picks the transport from mode: BLUETOOTH, WIFI and null
 * all build a TillBluetoothManager, and USB builds a USBManager. Both transports get the same
 * context and listener, so callbacks reach the same listener whichever is active. changeTillMode
 * disconnects the current transport before replacing it, and every later call goes to the new one.
 */
package com.example.isw_smart_till

import android.bluetooth.BluetoothDevice
import android.content.Context
import com.example.isw_smart_till.enums.TillConnectionModes
import com.example.isw_smart_till.enums.TillStatus
import com.example.isw_smart_till.interfaces.ITillConnectionManager
import com.example.isw_smart_till.interfaces.ITillManager
import com.example.isw_smart_till.interfaces.TillCallBackListener
import com.example.isw_smart_till.interfaces.TillCommand
import com.example.isw_smart_till.models.response.TillTransactionResponse
import com.example.isw_smart_till.service.bluetooth.TillBluetoothManager
import com.example.isw_smart_till.service.usb.USBManager

class TillManager(
    private val context: Context,
    private val listener: TillCallBackListener? = null,
    private var mode: TillConnectionModes? = TillConnectionModes.BLUETOOTH
) : ITillConnectionManager {
    /**
     * This is a var so changeTillMode can swap it. Each override below reads it at call time, so
     * none of them keeps a reference to an old transport.
     */
    private var currentConnection: ITillManager = when (mode) {
        TillConnectionModes.BLUETOOTH, TillConnectionModes.WIFI, null -> TillBluetoothManager(
            context,
            listener
        )
        TillConnectionModes.USB -> USBManager(context, listener)
    }

    override fun changeTillMode(mode: TillConnectionModes) {
        // Disconnects the outgoing transport before the only reference to it here is replaced.
        currentConnection.disconnect()
        // The mode field is left unchanged here. Nothing starts the new transport, so startService
        // must be called again to listen for commands on it.
        currentConnection = when(mode) {
            TillConnectionModes.BLUETOOTH, TillConnectionModes.WIFI -> TillBluetoothManager(context, listener)
            TillConnectionModes.USB -> USBManager(context, listener)
        }
    }

    override fun startService() {
        currentConnection.startService()
    }

    override fun sendTransactionResponse(command: TillTransactionResponse) {
        currentConnection.sendTransactionResponse(command)
    }

    override fun sendCommand(command: TillCommand) {
        currentConnection.sendCommand(command)
    }

    override fun sendStatusResponse(status: TillStatus, message: String?) {
        currentConnection.sendStatusResponse(status, message)
    }

    override fun connect(device: BluetoothDevice) {
        currentConnection.connect(device)
    }

    override fun connect() {
        currentConnection.connect()
    }

    override fun disconnect() {
        currentConnection.disconnect()
    }

    override fun makeBluetoothDiscoverable() {
        currentConnection.makeBluetoothDiscoverable()
    }

    override fun getPairedDevice(): List<BluetoothDevice> {
        return currentConnection.getPairedDevice()
    }

    override fun getConnectedDevice(): String? {
        return currentConnection.getConnectedDevice()
    }

    override fun broadcastConnectedDevice() {
        currentConnection.broadcastConnectedDevice()
    }
}
