package com.example.isw_smart_till

import android.app.Activity
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.os.Looper
import com.example.isw_smart_till.enums.TillReturnCodes
import com.example.isw_smart_till.interfaces.TillCallBackListener
import com.example.isw_smart_till.interfaces.TillCommand
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowLog
import java.io.Closeable
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** The app's side: records every callback, all of which arrive on the main thread. */
class RecordingListener : TillCallBackListener {
    val connected = mutableListOf<String>()
    val errors = mutableListOf<TillReturnCodes>()
    val messages = mutableListOf<String>()
    val commands = mutableListOf<TillCommand>()
    var disconnects = 0
    var stateChanges = 0

    override fun onConnected(device: String) { connected += device }
    override fun onDisConnected() { disconnects++ }
    override fun onStateChanged() { stateChanges++ }
    override fun onError(error: TillReturnCodes, message: String?) { errors += error }
    override fun onMessageReceived(message: String) { messages += message }
    override fun onCommandReceived(command: TillCommand) { commands += command }
}

/** The host's part: it starts the service that the library asked it to start. */
fun <T : Service> hostStarts(activity: Activity, type: Class<T>): ServiceController<T> {
    val intent = shadowOf(activity.application).nextStartedService
    assertEquals(type.name, intent.component?.className)
    return Robolectric.buildService(type, intent).create().startCommand(0, 1)
}

/** Runs the main looper until the condition holds; fails after the timeout. */
fun idleUntil(timeoutMillis: Long = 6000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        Thread.sleep(20)
    }
}

/**
 * The RFCOMM host: keeps each server socket the service listens on, so a till can link in. As on a
 * device, listening fails while Bluetooth is off.
 */
@Implements(BluetoothAdapter::class)
class RecordingBluetoothAdapter : ShadowBluetoothAdapter() {
    @Implementation
    override fun listenUsingRfcommWithServiceRecord(name: String?, uuid: UUID?): BluetoothServerSocket {
        if (!isEnabled) throw IOException("Bluetooth is off")
        return super.listenUsingRfcommWithServiceRecord(name, uuid).also { serverSockets += it }
    }

    companion object {
        val serverSockets = CopyOnWriteArrayList<BluetoothServerSocket>()
    }
}

/** A device that can't be dialled: the socket it gives is closed, so connect() throws. */
@Implements(BluetoothDevice::class)
class UndiallableBluetoothDevice : ShadowBluetoothDevice() {
    @Implementation
    override fun createRfcommSocketToServiceRecord(uuid: UUID?): BluetoothSocket =
        super.createRfcommSocketToServiceRecord(uuid).apply { close() }
}

/** A till on the newest server socket; returns the service's end of the link. */
fun linkTill(address: String = TILL_ADDRESS, name: String = "Till"): BluetoothSocket {
    val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
    shadowOf(device).setName(name)
    return shadowOf(RecordingBluetoothAdapter.serverSockets.last()).deviceConnected(device)
}

fun BluetoothSocket.tillSends(text: String) =
    shadowOf(this).inputStreamFeeder.apply { write(text.toByteArray()) }.flush()

/** The till's last text comes from a thread that then ends, so the service's next read fails. */
fun BluetoothSocket.sendsLastAndDrops(text: String) = thread { tillSends(text) }.join()

/** The till is gone only once the service waits on its next read, which fails 2 to 3 s later. */
fun BluetoothSocket.sendsLastAndDropsLater(text: String) = thread { tillSends(text); Thread.sleep(500) }

/** What the service has written on the link since the last call. */
fun BluetoothSocket.written(): String =
    shadowOf(this).outputStreamSink.let { String(it.readNBytes(it.available())) }

/** Waits until the service's reader has failed on a link, then runs what that set off. */
fun readerFailed() {
    idleUntil { ShadowLog.getLogsForTag(IswTillBluetoothService.TAG).any { it.msg == "disconnected" } }
    Thread.sleep(100)
    idleUntil { true }
}

const val TILL_ADDRESS = "00:11:22:33:44:55"
const val OTHER_ADDRESS = "66:77:88:99:AA:BB"

/** A till on the UART stand-in's TCP link. */
class UartTill : Closeable {
    private val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).apply { soTimeout = 5000 }
    private var link: Socket? = null

    init {
        System.setProperty("pax.uart.port", server.localPort.toString())
    }

    /** The link the UART dialled; the next one once the last was closed. */
    fun link(): Socket = link ?: server.accept().apply { soTimeout = 5000 }.also { link = it }

    fun write(text: String) = link().getOutputStream().apply { write(text.toByteArray()) }.flush()

    fun read(length: Int): String = String(link().getInputStream().readNBytes(length))

    fun isClosedByTerminal(): Boolean = (link().getInputStream().read() == -1).also { link = null }

    override fun close() {
        link?.close()
        server.close()
    }
}
