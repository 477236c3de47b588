// Stand-in for the PAX terminal's device SDK, which no registry serves: only the members that this
// library calls. A UART here is a TCP link to this machine: connect() dials the host named by the
// system property pax.uart.host (localhost when unset) on the port named by pax.uart.port, so a
// test or a person plays the till with any TCP listener (`nc -l PORT`).
package com.pax.neptunelite.api

import android.content.Context
import com.pax.dal.IComm
import com.pax.dal.entity.EUartPort
import com.pax.dal.entity.UartParam
import com.pax.dal.exceptions.CommException
import java.io.IOException
import java.net.Socket

class NeptuneLiteUser private constructor() {

    fun getDal(context: Context): Dal = Dal

    object Dal {
        val commManager = CommManager
    }

    object CommManager {
        private val uarts = HashMap<EUartPort?, IComm>()

        /** One link per port: the same port always gives back the same IComm. */
        @Synchronized
        fun getUartComm(param: UartParam): IComm = uarts.getOrPut(param.port) { TcpUart() }
    }

    private class TcpUart : IComm {
        private var socket: Socket? = null

        override val connectStatus: IComm.EConnectStatus
            @Synchronized get() =
                if (socket != null) IComm.EConnectStatus.CONNECTED else IComm.EConnectStatus.DISCONNECTED

        @Synchronized
        override fun connect() {
            val port = Integer.getInteger("pax.uart.port") ?: throw CommException("pax.uart.port is not set")
            try {
                socket = Socket(System.getProperty("pax.uart.host", "localhost"), port)
            } catch (e: IOException) {
                throw CommException("UART connect failed", e)
            }
        }

        @Synchronized
        override fun send(data: ByteArray?) {
            try {
                open().getOutputStream().apply { write(data ?: return) }.flush()
            } catch (e: IOException) {
                throw CommException("UART send failed", e)
            }
        }

        @Synchronized
        override fun recvNonBlocking(): ByteArray {
            try {
                val input = open().getInputStream()
                return input.readNBytes(input.available())
            } catch (e: IOException) {
                throw CommException("UART receive failed", e)
            }
        }

        @Synchronized
        override fun disconnect() {
            socket?.close()
            socket = null
        }

        private fun open(): Socket = socket ?: throw CommException("UART is not connected")
    }

    companion object {
        private val instance = NeptuneLiteUser()

        @JvmStatic
        fun getInstance(): NeptuneLiteUser = instance
    }
}
