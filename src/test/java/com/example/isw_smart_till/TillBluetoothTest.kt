/*
 * Drives TillManager in Bluetooth mode against IswTillBluetoothService under Robolectric. The
 * RecordingBluetoothAdapter shadow keeps each server socket the service opens, so linkTill can put
 * a simulated till on the newest one. Each test lets TillManager ask for the service, then starts
 * it itself through hostStarts, because Robolectric only records the start intent. Callbacks
 * arrive on the main thread, so tests wait with idleUntil, which idles the main looper until the
 * listener's records match. The service controller is held in a field so that the After hook
 * destroys it.
 */
package com.example.isw_smart_till

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.provider.Settings
import com.example.isw_smart_till.enums.TillConnectionModes
import com.example.isw_smart_till.enums.TillPaymentOptions
import com.example.isw_smart_till.enums.TillReturnCodes
import com.example.isw_smart_till.enums.TillStatus
import com.example.isw_smart_till.interfaces.TillCommand
import com.example.isw_smart_till.models.requests.TransactionRequest
import com.example.isw_smart_till.models.response.TillTransactionResponse
import com.example.isw_smart_till.service.bluetooth.TillBluetoothReceiver
import com.example.isw_smart_till.service.usb.USBService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothAdapter
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingBluetoothAdapter::class])
class TillBluetoothTest {
    /**
     * The activity is set up, so shadowOf(activity) records the permission requests and activity
     * starts that the tests check.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val listener = RecordingListener()
    private val till = TillManager(activity, listener, TillConnectionModes.BLUETOOTH)
    /**
     * Null until a service is started; the After hook destroys whatever is held here, so a test
     * that destroys the service itself must set this back to null.
     */
    private var service: ServiceController<IswTillBluetoothService>? = null

    @Before
    fun bluetoothOnAndGranted() {
        // Granted permissions and an enabled adapter are the baseline; tests that need them off
        // reverse them in their own body.
        shadowOf(activity.application).grantPermissions(BLUETOOTH_CONNECT, BLUETOOTH_SCAN)
        shadowOf(adapter).setEnabled(true)
        // serverSockets lives in a companion object and is shared across tests, so it must be
        // emptied here. Otherwise the size checks and linkTill's last() would see sockets left by
        // earlier tests.
        RecordingBluetoothAdapter.serverSockets.clear()
    }

    @After
    fun hostDestroysService() {
        service?.destroy()
    }

    private fun startService(): IswTillBluetoothService {
        // TillManager only asks for the service; hostStarts takes the recorded intent, checks that
        // it names this service, and creates and starts the service with start id 1.
        till.startService()
        service = hostStarts(activity, IswTillBluetoothService::class.java)
        return service!!.get()
    }

    /**
     * Starts the service and links a till named Till at TILL_ADDRESS. It returns the service's end
     * of the link only after onConnected has reached the listener.
     */
    private fun linkedTill() = startService().let { linkTill() }.also { idleUntil { listener.connected.isNotEmpty() } }

    @Test
    fun startServiceListensInTheForeground() {
        val started = startService()
        // The test expects a foreground notification and exactly one RFCOMM server socket.
        assertTrue(shadowOf(started).lastForegroundNotification != null)
        assertEquals(1, RecordingBluetoothAdapter.serverSockets.size)
        assertTrue(listener.errors.isEmpty())
    }

    @Test
    fun aTillManagerWithoutListenerStillStarts() {
        // Neither a listener-less TillManager nor one in USB mode fails to ask for its service.
        // The Bluetooth service is started by the host so its controller gets destroyed.
        TillManager(activity).startService()
        service = hostStarts(activity, IswTillBluetoothService::class.java)
        TillManager(activity, mode = TillConnectionModes.USB).startService()
        assertEquals(USBService::class.java.name, shadowOf(activity.application).nextStartedService.component?.className)
    }

    @Test
    fun aServiceStartedWhileBluetoothIsOffNeitherCrashesNorFailsToStop() {
        // The service is built directly while Bluetooth is off, so listening throws. Any exception
        // escaping a thread lands in the swapped default handler, and the 200 ms sleep gives such
        // a thread time to run before destroy.
        shadowOf(adapter).setEnabled(false)
        val crashes = CopyOnWriteArrayList<Throwable>()
        val before = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            val started = Robolectric.buildService(IswTillBluetoothService::class.java).create().startCommand(0, 1)
            Thread.sleep(200)
            started.destroy()
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun startServiceReportsBluetoothOffOrMissingAndAsksForPermissions() {
        // With permissions denied and Bluetooth off, both permissions must be requested. The
        // listener must hold exactly one TILL_ERROR_BLUETOOTH_TURNED_OFF, and no service may be
        // asked for.
        shadowOf(activity.application).denyPermissions(BLUETOOTH_CONNECT, BLUETOOTH_SCAN)
        shadowOf(adapter).setEnabled(false)
        TillManager(activity).startService()
        till.startService()
        assertEquals(listOf(BLUETOOTH_CONNECT, BLUETOOTH_SCAN),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        assertEquals(listOf(TillReturnCodes.TILL_ERROR_BLUETOOTH_TURNED_OFF), listener.errors)
        assertNull(shadowOf(activity.application).nextStartedService)

        // Once the adapter reports no Bluetooth support, the same call must report
        // TILL_ERROR_BLUETOOTH_NOT_SUPPORTED instead.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        till.startService()
        assertEquals(TillReturnCodes.TILL_ERROR_BLUETOOTH_NOT_SUPPORTED, listener.errors.last())
    }

    @Test
    fun aDroppedLinkIsReportedAndTheNextTillGetsEachCommandOnce() {
        // The till's last text comes from an ended thread, so the service's next read fails. The
        // test expects one onDisConnected and a second server socket, meaning the service listens
        // again.
        linkedTill().sendsLastAndDrops("<request><command>closeSerialConnection</command></request>")
        idleUntil { listener.disconnects == 1 && RecordingBluetoothAdapter.serverSockets.size == 2 }
        val second = linkTill(name = "Second till")
        idleUntil { listener.connected == listOf("Till", "Second till") }
        till.sendCommand(TillCommand.Test)
        // idleUntil { true } idles the main looper once, so whatever the send posted has run.
        idleUntil { true }
        // Splitting on the purchase element gives n + 1 parts for n occurrences, so size - 1
        // counts how often the new till got the command; it must be exactly once.
        assertEquals(1, second.written().split("<command>purchase</command>").size - 1)
    }

    @Test
    fun aLinkOutlivesARepeatedStartAndADialReplacesItForGood() {
        val link = linkedTill()
        // A second start command, with start id 2, must leave the live link connected.
        service!!.startCommand(0, 2)
        assertTrue(link.isConnected)
        // The drop comes only after the service waits on its next read, which is after the other
        // device is dialled. When that stale reader fails, the dialled device must stay connected,
        // and no new server socket may open.
        link.sendsLastAndDropsLater("<ack/>")
        idleUntil { listener.messages.size == 1 }
        val other = adapter.getRemoteDevice(OTHER_ADDRESS).also { shadowOf(it).setName("Other till") }
        till.connect(other)
        idleUntil { listener.connected == listOf("Till", "Other till") }
        readerFailed()
        assertEquals(OTHER_ADDRESS, till.getConnectedDevice())
        assertEquals(1, RecordingBluetoothAdapter.serverSockets.size)
    }

    @Test
    fun whatTheTillSendsReachesTheListenerAsCommands() {
        val link = linkedTill()
        val texts = listOf(
            "<request><command>purchase</command><amount>500</amount><accounttype>savings</accounttype>" +
                "<paymentOption>qr</paymentOption><staff>S1</staff><tillRef>T9</tillRef>" +
                "<additionalData>note</additionalData></request>",
            "<transResponse><Stan>123456</Stan><RespCode>00</RespCode><AuthCode>A1</AuthCode>" +
                "<Amount>500</Amount></transResponse>",
            "<statusResponse><status>09</status></statusResponse>",
            "<request><command>closeSerialConnection</command></request>"
        )
        // Each text is sent and awaited on its own, so each arrives as a separate message instead
        // of being joined to the next.
        texts.forEachIndexed { index, text ->
            link.tillSends(text)
            idleUntil { listener.messages.size == index + 1 }
        }
        assertEquals(texts, listener.messages)
        // Four messages give three commands in order: the request, the transResponse, and the
        // statusResponse as raw text. closeSerialConnection yields no command.
        val (request, response, raw) = listener.commands
        assertEquals(3, listener.commands.size)
        assertEquals(TransactionRequest("500", TillPaymentOptions.QR, "savings", "S1", "purchase", "T9", "note"),
            (request as TillCommand.TransactionRequestCommand).request)
        val result = (response as TillCommand.TransactionResponseCommand).response
        assertEquals(listOf("123456", "00", "A1", "500"), listOf(result.Stan, result.RespCode, result.AuthCode, result.Amount))
        assertEquals(texts[2], (raw as TillCommand.RawResponseCommand).response)
    }

    @Test
    fun eachSendWritesItsPayloadOnTheLink() {
        val link = linkedTill()
        val request = TransactionRequest(amount = "100", command = "purchase", staff = "S1")
        val response = TillTransactionResponse(Stan = "1", RespCode = "00", Amount = "100")
        // Runs a send, idles the looper once, and returns only what the service wrote since the
        // last read, so each assertion sees only its own payload.
        fun sent(send: () -> Unit): String = send().let { idleUntil { true }; link.written() }

        // sendCommand payloads go out after a CRLF, whereas sendTransactionResponse and
        // sendStatusResponse write the bare XML.
        assertTrue(sent { till.sendCommand(TillCommand.Test) }.startsWith("\r\n<request>\n"))
        assertEquals("\r\n" + request.toXMLString(), sent { till.sendCommand(TillCommand.TransactionRequestCommand(request)) })
        assertEquals("\r\n" + request.toXMLString(), sent { till.sendCommand(TillCommand.PurchaseCommand(request)) })
        assertEquals("\r\n" + response.toXMLString(), sent { till.sendCommand(TillCommand.TransactionResponseCommand(response)) })
        assertEquals("\r\n<ack/>", sent { till.sendCommand(TillCommand.RawResponseCommand("<ack/>")) })
        assertEquals(response.toXMLString(), sent { till.sendTransactionResponse(response) })
        assertEquals("<statusResponse>\n    <status>08</status>\n    <message>Enter Pin</message>\n</statusResponse>",
            sent { till.sendStatusResponse(TillStatus.ENTER_PIN) })
    }

    @Test
    fun pairedDevicesAreListedAndADialledOneConnects() {
        // getPairedDevice must return the adapter's bonded devices, and dialling one must deliver
        // its name to onConnected.
        val device = adapter.getRemoteDevice(TILL_ADDRESS)
        shadowOf(device).setName("Paired till")
        shadowOf(adapter).setBondedDevices(setOf(device))
        startService()
        assertEquals(listOf(device), till.getPairedDevice())
        till.connect(device)
        idleUntil { listener.connected == listOf("Paired till") }
    }

    @Test
    @Config(shadows = [UndiallableBluetoothDevice::class])
    fun aFailedDialIsReportedAndATillCanStillLinkIn() {
        // UndiallableBluetoothDevice gives a closed socket, so the dial fails. That failure must
        // come out as one onStateChanged, and the service must still accept a till.
        startService()
        till.connect(adapter.getRemoteDevice(TILL_ADDRESS))
        idleUntil { listener.stateChanges == 1 }
        linkTill()
        idleUntil { listener.connected == listOf("Till") }
    }

    @Test
    fun connectOpensBluetoothSettingsAndDiscoverabilityIsAskedWhenOff() {
        till.startService()
        // connect() without a device opens Bluetooth settings.
        till.connect()
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        // Discoverability is requested only while the scan mode is not connectable-discoverable,
        // so the second call starts nothing.
        till.makeBluetoothDiscoverable()
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(activity).nextStartedActivity.action)
        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)
        till.makeBluetoothDiscoverable()
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun theConnectedDeviceIsGivenAndBroadcast() {
        startService()
        // getConnectedDevice is null before a link and gives the till's address after one;
        // broadcastConnectedDevice must repeat onConnected with the same name.
        assertNull(till.getConnectedDevice())
        linkTill()
        idleUntil { listener.connected == listOf("Till") }
        assertEquals(TILL_ADDRESS, till.getConnectedDevice())
        till.broadcastConnectedDevice()
        idleUntil { listener.connected == listOf("Till", "Till") }
    }

    @Test
    fun disconnectStopsTheServiceWhichClosesTheLink() {
        val link = linkedTill()
        // The drop is delayed so the link is still up when disconnect is called.
        link.sendsLastAndDropsLater("<ack/>")
        idleUntil { listener.messages.size == 1 }
        till.disconnect()
        // The service must stop itself; destroying it here and clearing the field keeps the After
        // hook from destroying it twice.
        idleUntil { shadowOf(service!!.get()).isStoppedBySelf }
        service!!.destroy()
        service = null
        // Disconnect must send closeSerialConnection and close the link. When the reader then
        // fails, only one onDisConnected may be reported, and no new socket may open.
        assertEquals("<request><command>closeSerialConnection</command></request>", link.written())
        assertFalse(link.isConnected)
        assertNull(till.getConnectedDevice())
        readerFailed()
        assertEquals(1, listener.disconnects)
        assertEquals(1, RecordingBluetoothAdapter.serverSockets.size)
    }

    @Test
    fun anUnregisteredListenerHearsNoMore() {
        val link = linkedTill()
        TillBluetoothReceiver.unregisterBluetoothSDKListener(activity, listener)
        link.tillSends("<statusResponse/>")
        // The sleep gives the reader thread time to take the text before the looper is idled, so
        // an empty list means the text was not delivered, not just late.
        Thread.sleep(500)
        idleUntil { true }
        assertTrue(listener.messages.isEmpty())
    }
}
