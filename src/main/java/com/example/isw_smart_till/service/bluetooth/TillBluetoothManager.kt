/*
 * Drives the till's Bluetooth link from the app side: it checks the adapter and permissions,
 * starts IswTillBluetoothService, and sends that service work through broadcast intents.
 * startService has to run first, because configureBluetoothManager is what assigns
 * mBluetoothAdapter, which makeBluetoothDiscoverable and getPairedDevice read; reading a lateinit
 * field before it is set throws. Every outgoing message goes as a string in EXTRA_MESSAGE on a
 * SERVICE_ACTION_SEND_COMMAND broadcast, while connecting, disconnecting and the connected-device
 * query use their own service actions. Events coming back are routed by TillBluetoothReceiver,
 * which startService registers with this listener.
 */
package com.example.isw_smart_till.service.bluetooth

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat
import com.example.isw_smart_till.IswTillBluetoothService
import com.example.isw_smart_till.enums.TillReturnCodes
import com.example.isw_smart_till.enums.TillStatus
import com.example.isw_smart_till.interfaces.ITillManager
import com.example.isw_smart_till.interfaces.TillCallBackListener
import com.example.isw_smart_till.interfaces.TillCommand
import com.example.isw_smart_till.models.response.TillTransactionResponse
import com.example.isw_smart_till.utils.ServiceUtil

class TillBluetoothManager(
    private val context: Context,
    private val listener: TillCallBackListener? = null
) : ITillManager {

    companion object{
        const val TAG = "TillBluetoothManager"
    }

    /**
     * Set only by configureBluetoothManager, and only when a default adapter exists; it stays
     * unset if startService stopped at the no-adapter check.
     */
    private lateinit var mBluetoothAdapter: BluetoothAdapter

    /**
     * Both permissions are requested together whenever either one is missing.
     */
    private val BLUETOOTH_PERMISSIONS = arrayOf(BLUETOOTH_CONNECT, BLUETOOTH_SCAN)

    /**
     * Stops early, after telling the listener, when there is no adapter or Bluetooth is off.
     * Otherwise it registers the listener on every call, even when the service is already running,
     * so a new listener replaces the previous one in the shared receiver.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    override fun startService() {
        if(!configureBluetoothManager()){
            return
        }
        if (!mBluetoothAdapter.isEnabled) {
            // Bluetooth is turned off
            this.listener?.onError(TillReturnCodes.TILL_ERROR_BLUETOOTH_TURNED_OFF)
            return
        }
        // The service is started only when it is not already running.
        val isServiceRunning = ServiceUtil.isMyServiceRunning(context, IswTillBluetoothService::class.java)

        this.listener?.let { TillBluetoothReceiver.registerBluetoothSDKListener(context, it) }

        if (!isServiceRunning) {
            val intent = Intent(context, IswTillBluetoothService::class.java)
            // From Android O the service is started in the foreground, which obliges the service
            // to call startForeground soon after it starts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(
                intent
            ) else context.startService(intent)
        }
    }

    /**
     * Check for permissions on a device API 23 or above
     */
    @RequiresApi(Build.VERSION_CODES.M)
    private fun checkPermissions() {
        // requestPermissions only shows the system dialog and returns at once, so
        // configureBluetoothManager returns true before the user has answered.
        val connectPermission = context.checkSelfPermission(BLUETOOTH_CONNECT)
        val scanPermission = context.checkSelfPermission(BLUETOOTH_SCAN)

        if (connectPermission != PackageManager.PERMISSION_GRANTED ||
            scanPermission != PackageManager.PERMISSION_GRANTED
        )  {
            ActivityCompat.requestPermissions(context as Activity, BLUETOOTH_PERMISSIONS, 1)
        }
    }

    /**
     * Returns false only when the device has no Bluetooth adapter; the outcome of the permission
     * check has no effect on the result.
     */
    private fun configureBluetoothManager(): Boolean {
        val adapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
        if (adapter == null) {
            listener?.onError(TillReturnCodes.TILL_ERROR_BLUETOOTH_NOT_SUPPORTED)
            return false
        }
        mBluetoothAdapter = adapter
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermissions()
        }
        return true
    }

    /**
     * The XML from toXMLString is sent unchanged, without the CR LF prefix that sendCommand adds.
     */
    override fun sendTransactionResponse(command: TillTransactionResponse) {
        val intent = Intent(IswTillBluetoothService.SERVICE_ACTION_SEND_COMMAND)
        val message = command.toXMLString()
        intent.putExtra(IswTillBluetoothService.EXTRA_MESSAGE, message)
        context.sendBroadcast(intent)
    }

    /**
     * Each command kind maps to one string: raw responses pass through as they are, request and
     * response objects are serialized with toXMLString, and Test sends a fixed purchase request.
     */
    override fun sendCommand(command: TillCommand) {
        val intent = Intent(IswTillBluetoothService.SERVICE_ACTION_SEND_COMMAND)
        var message = ""
        when(command){
            is TillCommand.RawResponseCommand -> {
                message = command.response
            }
            is TillCommand.Test -> {
                // After trim the first line has no indent, so trimIndent finds a common indent of
                // zero and the inner lines keep their leading spaces.
                message = "<request>\n                        <command>purchase</command>\n                        <amount>100</amount>\n                        <accounttype>card</accounttype>\n                        <staff>12233</staff>\n                    </request>\n                ".trim().trimIndent()
            }
            is TillCommand.TransactionRequestCommand -> {
                message = command.request.toXMLString()
            }
            is TillCommand.PurchaseCommand -> {
                message = command.request.toXMLString()
            }
            is TillCommand.TransactionResponseCommand -> {
                message = command.response.toXMLString()
            }
        }
        // A CR LF pair is put in front of every command, so "<request>..." goes out as
        // "\r\n<request>...".
        message = "\r\n$message"
        intent.putExtra(IswTillBluetoothService.EXTRA_MESSAGE, message)
        context.sendBroadcast(intent)

    }

    /**
     * The status and optional message are serialized by status.toXml and sent without a CR LF
     * prefix; toXml runs a second time for the log line.
     */
    override fun sendStatusResponse(status: TillStatus, message: String?) {
        val intent = Intent(IswTillBluetoothService.SERVICE_ACTION_SEND_COMMAND)
        intent.putExtra(IswTillBluetoothService.EXTRA_MESSAGE, status.toXml(message))
        println("I am to send a message out ${status.toXml(message)}")
        context.sendBroadcast(intent)

    }

    /**
     * The device travels as a parcelable extra; this only notifies the service and returns without
     * waiting for a connection.
     */
    override fun connect(device: BluetoothDevice) {
        //send broadcast to bluetooth service to update device
        val intent = Intent(IswTillBluetoothService.SERVICE_ACTION_CONNECT).apply {
            putExtra(IswTillBluetoothService.EXTRA_DEVICE, device)
        }
        context.sendBroadcast(intent)
    }

    /**
     * Opens the system Bluetooth settings so the user pairs or connects there; no connection is
     * made in code.
     */
    override fun connect() {
        context.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
    }

    override fun disconnect() {
        //send broadcast to bluetooth service to perform disconnect
        val intent = Intent(IswTillBluetoothService.SERVICE_ACTION_DISCONNECT)
        context.sendBroadcast(intent)
    }

    override fun makeBluetoothDiscoverable() {
        // The user is asked only when the adapter is not already connectable and discoverable.
        if (mBluetoothAdapter.scanMode != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            val discoverableIntent: Intent =
                Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE).apply {
                    putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300) // 300 seconds
                }
            context.startActivity(discoverableIntent)
        }

    }

    /**
     * The list is a copy of the bonded set taken at call time, so later pairings do not show up in
     * it.
     */
    @SuppressLint("MissingPermission")
    override fun getPairedDevice(): List<BluetoothDevice> {
        return mBluetoothAdapter.bondedDevices.toList()
    }

    override fun getConnectedDevice(): String? {
        // Reads the service's static state directly instead of broadcasting; gives null while the
        // service holds no connected device.
        return IswTillBluetoothService.connectedDevice?.address
    }

    /**
     * Returns nothing; this only asks the service, by broadcast, to report the connected device.
     */
    override fun broadcastConnectedDevice() {
        //send broadcast to bluetooth service to report the connected device
        val intent = Intent(IswTillBluetoothService.SERVICE_ACTION_CONNECTED_DEVICE)
        context.sendBroadcast(intent)
    }

}
