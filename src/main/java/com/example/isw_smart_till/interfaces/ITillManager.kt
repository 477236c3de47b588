package com.example.isw_smart_till.interfaces

import android.bluetooth.BluetoothDevice
import com.example.isw_smart_till.enums.TillStatus
import com.example.isw_smart_till.models.response.TillTransactionResponse

/**
 * Transport-independent till operations. TillManager forwards each call to the manager for the
 * active mode.
 */
interface ITillManager {

    /**
     * Start listening for Xml Commands
     * NOTE: Must call this method to start listening for Xml commands sent to the till.
     */
    fun startService()

    /**
     * Send a transaction response to the device
     */

    fun sendTransactionResponse(command: TillTransactionResponse)

    /**
     * Send one of the TillCommands to the device.
     * NOTE: This method handles the different command. Please use it to send your commands to the device.
     */
    fun sendCommand(command: TillCommand)

    /**
     * Send status response to the POS
     */
    fun sendStatusResponse(status: TillStatus, message: String? = null)


    /**
     * Connects to an already chosen device, such as one from getPairedDevice. The USB
     * implementation must also accept this Bluetooth type.
     */
    fun connect(device: BluetoothDevice)

    /**
     * Initiate the Bluetooth pairing screen to choose the device to connect to
     */
    fun connect()

    /**
     * Stop all running Bluetooth Services
     */
    fun disconnect()

    /**
     * Start listening for other device pairing request to make the device discoverable
     */
    fun makeBluetoothDiscoverable()

    /**
     * get all paired device.
     */
    fun getPairedDevice(): List<BluetoothDevice>

    /**
     * get the current connected device MAC address. returns null if there's no connection
     */
    fun getConnectedDevice(): String?

    /**
     * Broadcast the current connection data to TillCallBackListener
     */
    fun broadcastConnectedDevice()

}
