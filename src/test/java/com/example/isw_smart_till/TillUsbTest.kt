package com.example.isw_smart_till

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.app.Activity
import android.app.Service
import android.bluetooth.BluetoothAdapter
import com.example.isw_smart_till.enums.TillConnectionModes
import com.example.isw_smart_till.enums.TillPaymentOptions
import com.example.isw_smart_till.enums.TillStatus
import com.example.isw_smart_till.interfaces.TillCommand
import com.example.isw_smart_till.models.response.TillTransactionResponse
import com.example.isw_smart_till.service.usb.USBService
import com.example.isw_smart_till.service.usb.UartTester
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingBluetoothAdapter::class])
class TillUsbTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val listener = RecordingListener()
    /**
     * A new UartTill per test instance sets a fresh port into pax.uart.port before anything dials.
     */
    private val uart = UartTill()
    private val services = mutableListOf<ServiceController<out Service>>()

    @After
    fun hostDestroysServices() {
        services.forEach { it.destroy() }
        // UartTester and its per-port IComm outlive the test. TcpUart.connect is skipped while its
        // socket is set, so without this the next test would keep a closed socket.
        UartTester.getInstance(activity).disConnect()
        uart.close()
    }

    private fun <T : Service> started(type: Class<T>): T = hostStarts(activity, type).also { services += it }.get()

    /**
     * readNBytes blocks until exactly length bytes arrive or the 5 s socket timeout hits, so the
     * length must match the payload.
     */
    private fun sent(length: Int, send: () -> Unit): String = send().let { idleUntil { true }; uart.read(length) }

    @Test
    fun theTillIsServedOverTheUart() {
        val till = TillManager(activity, listener, TillConnectionModes.USB)
        till.startService()
        started(USBService::class.java)
        uart.write("<request><command>purchase</command><amount>700</amount><staff>S2</staff>" +
            "<paymentOption>ussd</paymentOption></request>")
        // The till's request must arrive as one TransactionRequestCommand, with ussd mapped to
        // USSD.
        idleUntil { listener.commands.isNotEmpty() }
        val request = (listener.commands.single() as TillCommand.TransactionRequestCommand).request
        assertEquals(listOf("700", "S2", TillPaymentOptions.USSD), listOf(request.amount, request.staff, request.paymentOption))

        val response = TillTransactionResponse(Stan = "7", RespCode = "00")
        val status = TillStatus.PROCESSING.toXml("Wait")
        // 8 is 2 bytes of CRLF plus 6 of <ack/>; the transaction and status responses carry no
        // CRLF.
        assertEquals("\r\n<ack/>", sent(8) { till.sendCommand(TillCommand.RawResponseCommand("<ack/>")) })
        assertEquals(response.toXMLString(), sent(response.toXMLString().length) { till.sendTransactionResponse(response) })
        assertEquals(status, sent(status.length) { till.sendStatusResponse(TillStatus.PROCESSING, "Wait") })
    }

    @Test
    fun disconnectStopsTheServiceAndClosesTheUartUntilConnect() {
        val till = TillManager(activity, listener, TillConnectionModes.USB)
        till.startService()
        val service = started(USBService::class.java)
        // The UART's link is accepted before disconnect, so isClosedByTerminal reads end of stream
        // on it instead of waiting for a new one.
        uart.link()
        till.disconnect()
        idleUntil { shadowOf(service).isStoppedBySelf }
        // The controller is removed from the list so the After hook does not destroy it twice.
        services.removeAt(0).destroy()
        assertTrue(uart.isClosedByTerminal())
        // connect() must dial the UART again, since uart.write accepts a new link and would time
        // out after 5 s otherwise. With the service stopped nothing polls that link, so 2.5 s
        // later no message may have arrived.
        till.connect()
        uart.write("<request><amount>1</amount></request>")
        Thread.sleep(2500)
        idleUntil { true }
        assertTrue(listener.messages.isEmpty())
    }

    @Test
    fun changeTillModeDisconnectsBluetoothAndServesTheUart() {
        shadowOf(activity.application).grantPermissions(BLUETOOTH_CONNECT, BLUETOOTH_SCAN)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // Without a mode TillManager asks for the Bluetooth service. After changeTillMode to USB,
        // that service must stop itself, and the next startService must ask for USBService.
        val till = TillManager(activity, listener)
        till.startService()
        val bluetooth = started(IswTillBluetoothService::class.java)
        linkTill()
        idleUntil { listener.connected.isNotEmpty() }

        till.changeTillMode(TillConnectionModes.USB)
        idleUntil { shadowOf(bluetooth).isStoppedBySelf }
        till.startService()
        started(USBService::class.java)
        assertEquals("\r\n<ack/>", sent(8) { till.sendCommand(TillCommand.RawResponseCommand("<ack/>")) })
    }
}
