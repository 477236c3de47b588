/*
 * Runs a foreground service that owns a UART handle on the USB device port at 9600 baud, 8 data
 * bits, no parity and 1 stop bit. onStartCommand posts the notification, and then startUSBService
 * creates the comm handle, registers the receiver for the USB_SERVICE_ACTION_* broadcasts and
 * starts a single polling thread. Strings from send-command broadcasts go to send, which connects
 * on demand before it writes. The thread polls for incoming bytes through UartTester every two
 * seconds and republishes them as MESSAGE_READ local broadcasts. A disconnect broadcast calls
 * stopSelf, and onDestroy then stops the thread, disconnects and unregisters the receiver.
 */
package com.example.isw_smart_till.service.usb

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pax.dal.IComm
import com.pax.dal.entity.EUartPort
import com.pax.dal.entity.UartParam
import com.pax.dal.exceptions.CommException
import com.pax.neptunelite.api.NeptuneLiteUser
import java.nio.charset.StandardCharsets

class USBService : Service(){

    /**
     * Used both to create the channel and to build the notification; on Android O and later the
     * two must match for startForeground to accept the notification.
     */
    private val CHANNEL_ID = "ForegroundUSBServiceChannel"
    /**
     * startForeground rejects an id of 0, so any nonzero value works here.
     */
    private val FOREGROUND_SERVICE_ID = 101
    /**
     * Stays null until startUSBService runs, so before that connect and send do nothing.
     */
    private var uartComm: IComm? = null
    /**
     * Lazy because applicationContext is not yet available while the Service object is being
     * constructed.
     */
    private val appContext: Context by lazy { applicationContext }

    /**
     * Guards against a second poller when onStartCommand runs again; it is never reset to null, so
     * there is at most one thread per service instance.
     */
    private var nonBlockingThread: ReceiveNonBlockingThread? = null
    private val mServiceBroadCastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Runs on the main thread. A send-command broadcast without EXTRA_MESSAGE is dropped, and
        // CONNECTED_DEVICE and any other action are ignored.
        override fun onReceive(context: Context?, intent: Intent?) {
            val message = intent?.getStringExtra(EXTRA_MESSAGE)
            when (intent?.action) {
                SERVICE_ACTION_DISCONNECT -> {
                    // stopSelf leads to onDestroy, which does the actual teardown.
                    stopSelf()
                }
                SERVICE_ACTION_CONNECT -> {
                    Log.d("BluetoothService", "I got the connect message")
                    connect()
                }
                SERVICE_ACTION_SEND_COMMAND -> {
                    Log.d("BluetoothService", "Sending a message")
                    message?.let {
                        Log.d("BluetoothService", "Sending a message")
                        send(it)
                    }
                }
                SERVICE_ACTION_CONNECTED_DEVICE ->{
                }
                else -> {
                }
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }
    /**
     * Every start request runs this again. Creating a channel with an existing id only updates it,
     * startUSBService fetches the handle and registers the receiver again, and the thread guard
     * keeps a single poller. START_STICKY asks the system to recreate the service with a null
     * intent if it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags:  Int, startId: Int): Int {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannel =  NotificationChannel(
                CHANNEL_ID,
                "Foreground USB Service Channel",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            val manager = getSystemService( NotificationManager::class.java)
            manager.createNotificationChannel(serviceChannel)
        }
        val notification: Notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("USB Service")
            .setContentText("Service is running in the background")
            .build()

        // Has to come soon after USBManager's startForegroundService call, or the system stops the
        // app.
        startForeground(FOREGROUND_SERVICE_ID, notification)
        startUSBService()
        return START_STICKY
    }
    /**
     * Synchronized on the service so that two overlapping starts cannot both see nonBlockingThread
     * as null.
     */
    @Synchronized
    private fun startUSBService() {
        val uartParam = UartParam().apply {
            port = EUartPort.USBDEV
            attr = "9600,8,n,1"
        }

        // Only the handle is created here; the link itself is opened later by connect.
        uartComm = NeptuneLiteUser.getInstance().getDal(appContext).commManager.getUartComm(uartParam)
        registerBroadcastService()
        // Start the non-blocking receive thread to read data continuously
        if(nonBlockingThread == null){
            nonBlockingThread = ReceiveNonBlockingThread()
            nonBlockingThread!!.start()
        }

    }

    /**
     * Opens the link only when it reports DISCONNECTED, so calling it before every send costs
     * little. A CommException is printed and swallowed, and send then writes only if the status
     * reads CONNECTED.
     */
    private fun connect() {
        println("Trying to connect")
        uartComm?.let {
            try {
                if (it.connectStatus == IComm.EConnectStatus.DISCONNECTED) {
                    it.connect();
                    println("Trying to connect success")
                } else {
                    println("Trying to connect nothing")
                }
            } catch ( e: CommException) {
                e.printStackTrace();
                println("Trying to connect failed ${e.message}")
            }
        }
    }

    /**
     * Any status other than CONNECTED after connect drops the bytes, and nothing retries them.
     */
    private fun send(data: ByteArray?) {
        uartComm?.let {
            try {
                connect()
                if (it.connectStatus == IComm.EConnectStatus.CONNECTED) {
                    it.send(data)
                }
            } catch ( e: CommException) {
                e.printStackTrace();
            }
        }
    }
    private fun send(message: String) {
        // toByteArray encodes as UTF-8, the same charset the reader thread decodes with.
        val byteCommand = message.toByteArray()
        send(byteCommand)
    }

    /**
     * An inner class so it can reach appContext and pushBroadcastMessage; it reads through
     * UartTester, not through uartComm.
     */
    inner class ReceiveNonBlockingThread : Thread() {
        /**
         * Kept across loop passes; below KITKAT it is never set, so nothing is published.
         */
        var message:String?=null;
        override fun run() {
            while (!Thread.interrupted()) {
                val data: ByteArray? = UartTester.getInstance(appContext).recvNonBlocking()
                data?.let {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        message = String(it, StandardCharsets.UTF_8)
                        Log.i("TAG", "I got some data $message")
                    }
                    // Text that is only whitespace, such as a bare "\r\n", is not published.
                    if (!message.isNullOrBlank()) {
                        // With a null device the text goes into EXTRA_MESSAGE, and
                        // LocalBroadcastManager delivers it only to receivers in this process.
                        pushBroadcastMessage("MESSAGE_READ", null, message)
                    }
                }?:run{
                    Log.i("TAG", "listening Uart接收到的消息为空")
                }

                try {
                    // The fixed 2000 ms pause means incoming data can wait up to about two seconds
                    // before it is read.
                    Thread.sleep(2000)
                } catch (e:  InterruptedException) {
                    val message = e.message ?: "Default Message"
                    Log.e("TAG", message)
                    // The interrupt from stop() is cleared by the throw; setting it again ends the loop.
                    interrupt()
                }
            }
        }
    }
    /**
     * The interrupt makes the poller stop at its next loop check or sleep; the UartTester
     * disconnect follows at once, without waiting for the thread to end.
     */
    fun stop() {
        nonBlockingThread?.interrupt()
        cancRecv()
    }

    /**
     * Runs only when a comm handle exists, but it disconnects UartTester, the object that the
     * poller and USBManager also use.
     */
    private fun disconnect() {
        uartComm?.let {
            try {
                UartTester.getInstance(appContext).disConnect()
            } catch ( e: CommException) {
                e.printStackTrace();
            }
        }
    }

    private fun cancRecv() {
        uartComm?.let {
            disconnect()
        }
    }
    /**
     * A non-null device replaces the message extra; the one caller here passes null, so
     * EXTRA_MESSAGE is always the one that gets set.
     */
    private fun pushBroadcastMessage(action: String, device: BluetoothDevice?, message: String?) {
        println("calling broadcast for ${action} " + " and " +" ${message}")
        val intent = Intent(action)
        if (device != null) {
            intent.putExtra("EXTRA_DEVICE", device)
        }else{
            intent.putExtra(EXTRA_MESSAGE, message)
        }
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    private fun registerBroadcastService() {
        val filter = IntentFilter().apply {
            addAction(SERVICE_ACTION_DISCONNECT)
            addAction(SERVICE_ACTION_SEND_COMMAND)
            addAction(SERVICE_ACTION_CONNECT)
            addAction(SERVICE_ACTION_CONNECTED_DEVICE)
        }
        ContextCompat.registerReceiver(
            this,
            mServiceBroadCastReceiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onDestroy() {
        // stop runs first, so the poller and the UART are released before the receiver is removed.
        stop();
        // Drops every registration that startUSBService made; throws when the service never started.
        try {
            unregisterReceiver(mServiceBroadCastReceiver)
        } catch (e: IllegalArgumentException) {
        }
        super.onDestroy()
    }

    companion object {
        /**
         * USBManager and the receiver filter both use these constants, so a changed value stays
         * consistent at both ends.
         */
        const val SERVICE_ACTION_DISCONNECT = "USB_SERVICE_ACTION_DISCONNECT"
        const val SERVICE_ACTION_SEND_COMMAND = "USB_SERVICE_ACTION_SEND_COMMAND"
        const val SERVICE_ACTION_CONNECT = "USB_SERVICE_ACTION_CONNECT"
        const val SERVICE_ACTION_CONNECTED_DEVICE = "USB_SERVICE_ACTION_CONNECTED_DEVICE"

        const val EXTRA_MESSAGE = "EXTRA_MESSAGE"
    }
}
