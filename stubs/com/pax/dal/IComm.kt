// Stand-in for the PAX terminal's device SDK, which no registry serves: only the members that this
// library calls. Its UART is a TCP link to this machine (see NeptuneLiteUser).
package com.pax.dal

import com.pax.dal.exceptions.CommException

interface IComm {
    enum class EConnectStatus { DISCONNECTED, CONNECTED }

    val connectStatus: EConnectStatus

    @Throws(CommException::class)
    fun connect()

    @Throws(CommException::class)
    fun send(data: ByteArray?)

    /** Whatever has arrived, without waiting; empty when nothing has. */
    @Throws(CommException::class)
    fun recvNonBlocking(): ByteArray

    fun disconnect()
}
