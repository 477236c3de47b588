package com.example.isw_smart_till.interfaces

import com.example.isw_smart_till.enums.TillReturnCodes

/**
 * Receives events from the active connection. TillManager gives the same listener to every manager
 * it builds, so it keeps working after a mode change.
 */
interface TillCallBackListener {
    /**
     * This method is called when the device is connected
     * @param device is the MAC address of the device connected
     */
    fun onConnected(device: String)

    /**
     * This method is called when the device is disconnected
     */
    fun onDisConnected()

    /**
     * This method is called when the device state is change. (i,e the device connection set to null)
     */
    fun onStateChanged()

    /**
     * This method is called when the device encounter error
     */
    fun onError(error: TillReturnCodes, message: String? = "")

    /**
     * This method is called when the device send a message
     */
    fun onMessageReceived(message: String)

    /**
     * This Method is called when the device receive a command
     */
    fun onCommandReceived(command: TillCommand)
}
