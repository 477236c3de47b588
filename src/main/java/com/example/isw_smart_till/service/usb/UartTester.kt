package com.example.isw_smart_till.service.usb

import android.content.Context
import android.util.Log
import com.pax.dal.IComm
import com.pax.dal.entity.EUartPort
import com.pax.dal.entity.UartParam
import com.pax.dal.exceptions.CommException
import com.pax.neptunelite.api.NeptuneLiteUser

/**
 * The UART on the USB device port, opened through the PAX DAL with the settings USBService uses.
 * USBManager connects it, USBService's reader polls it and its onDestroy closes it.
 */
class UartTester private constructor(context: Context) {

    private val uartComm: IComm = NeptuneLiteUser.getInstance().getDal(context).commManager.getUartComm(
        UartParam().apply {
            port = EUartPort.USBDEV
            attr = "9600,8,n,1"
        }
    )

    /**
     * Connects only from DISCONNECTED; a CommException is logged and swallowed, as USBService does.
     */
    fun connect() {
        try {
            if (uartComm.connectStatus == IComm.EConnectStatus.DISCONNECTED) {
                uartComm.connect()
            }
        } catch (e: CommException) {
            Log.e(TAG, "UART connect failed", e)
        }
    }

    /**
     * What has arrived since the last call, without blocking; null when nothing has or the port is
     * not connected.
     */
    fun recvNonBlocking(): ByteArray? {
        return try {
            uartComm.recvNonBlocking().takeIf { it.isNotEmpty() }
        } catch (e: CommException) {
            null
        }
    }

    fun disConnect() {
        uartComm.disconnect()
    }

    companion object {
        private const val TAG = "UartTester"
        private var instance: UartTester? = null

        @Synchronized
        fun getInstance(context: Context): UartTester =
            instance ?: UartTester(context.applicationContext).also { instance = it }
    }
}
