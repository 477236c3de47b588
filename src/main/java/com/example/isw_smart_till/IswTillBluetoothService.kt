/*
 * Runs a foreground Android service that keeps one RFCOMM Bluetooth serial link at a time to a
 * till. It listens for incoming links with an AcceptThread, dials out on request with a
 * ConnectThread, and hands the open socket to a ConnectedThread that reads replies and writes
 * commands. Commands arrive as app-internal context broadcasts (SERVICE_ACTION_*), and results
 * leave through LocalBroadcastManager as MESSAGE_* actions. mState and the three thread fields are
 * shared between the main thread and the worker threads, and most transitions run under the
 * service's monitor. Each thread's constructor sets mState, so building a thread changes the state
 * before start() is called.
 */
package com.example.isw_smart_till

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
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

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID

/**
 * Service name published for the listening server socket, registered under SECUREUUID.
 */
private const val NAME_SECURE = "TillBluetooth"

private const val NAME_INSECURE = "TillBluetoothInSecure"

class IswTillBluetoothService : Service() {

      companion object{
          const val TAG = "BluetoothService"
          /**
           * mState goes NONE to LISTEN (AcceptThread built), CONNECTING (ConnectThread built),
           * CONNECTED (ConnectedThread built), then back to NONE when the link drops, or to LISTEN
           * when a dial fails.
           */
          const val STATE_NONE = 0
          const val STATE_LISTEN = 1
          const val STATE_CONNECTING  = 2
          const val STATE_CONNECTED = 3
          /**
           * The standard Serial Port Profile UUID, used both for the server socket and for
           * outgoing sockets, so the till must offer or dial the same one.
           */
          const val UUD_SEC = "00001101-0000-1000-8000-00805F9B34FB"
          /**
           * The MESSAGE_ actions are sent by pushBroadcastMessage, with either EXTRA_DEVICE or
           * EXTRA_MESSAGE attached.
           */
          const val MESSAGE_STATE_CHANGE = "MESSAGE_STATE_CHANGE"
          const val MESSAGE_READ = "MESSAGE_READ"
          const val MESSAGE_WRITE = "MESSAGE_WRITE"
          const val MESSAGE_DEVICE_NAME = "MESSAGE_DEVICE_NAME"
          const val MESSAGE_TOAST = "MESSAGE_TOAST"
          const val MESSAGE_DISCONNECTED = "MESSAGE_DISCONNECTED"
          const val EXTRA_DEVICE = "EXTRA_DEVICE"
          const val EXTRA_MESSAGE = "EXTRA_MESSAGE"
          /**
           * Inbound commands handled by mServiceBroadCastReceiver; connect requests carry
           * EXTRA_DEVICE and send requests carry EXTRA_MESSAGE.
           */
          const val SERVICE_ACTION_DISCONNECT = "SERVICE_ACTION_DISCONNECT"
          const val SERVICE_ACTION_SEND_COMMAND = "SERVICE_ACTION_SEND_COMMAND"
          const val SERVICE_ACTION_CONNECT = "SERVICE_ACTION_CONNECT"
          const val SERVICE_ACTION_CONNECTED_DEVICE = "SERVICE_ACTION_CONNECTED_DEVICE"

          /**
           * The device on the link, null with none; TillBluetoothManager.getConnectedDevice reads it.
           */
          @Volatile
          var connectedDevice: BluetoothDevice? = null
              private set
      }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Parsed once per service instance and shared by the accept and connect threads.
     */
    private val SECUREUUID: UUID= UUID.fromString(UUD_SEC)

    /**
     * At most one of each thread is referenced at a time; replacing a field is preceded by
     * cancel() on the old thread, which closes its socket.
     */
    private var mAcceptThread: AcceptThread? = null
    private var mConnectThread: ConnectThread? = null
    private var mConnectedThread: ConnectedThread? = null

    /**
     * Written by each thread's init block and by connectionLost and connectionFailed; the accept
     * and reader loops poll it to decide when to stop.
     */
    private var mState : Int = STATE_NONE

    private val CHANNEL_ID = "ForegroundServiceChannel"
    private val FOREGROUND_SERVICE_ID = 101


    /**
     * Resolved on first use, which is the first AcceptThread construction.
     */
    private val mAdapter : BluetoothAdapter by lazy {
        BluetoothAdapter.getDefaultAdapter()
    }

    /**
     * The command receiver is registered once per service; onDestroy unregisters it.
     */
    override fun onCreate() {
        super.onCreate()
        registerBroadcastService()
    }

    /**
     * On Android O and later a notification needs a channel, so the channel is created before
     * startForeground is called.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(
                CHANNEL_ID,
                "Foreground Service Channel",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(serviceChannel)
        }

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Foreground Service")
            .setContentText("Service is running in the background")
            .build()

        startForeground(FOREGROUND_SERVICE_ID, notification)

        // A repeated start leaves a live link alone.
        if (mState != STATE_CONNECTED) startBluetoothService()
        // START_STICKY asks the system to recreate the service after it is killed; onStartCommand
        // then runs again and restarts listening.
        return START_STICKY
    }



    override fun onDestroy() {
        stop()
        super.onDestroy()
    }

    /**
     * Tears down any dial and any link but keeps a running AcceptThread, so a failed dial goes
     * back to the server socket that is already open.
     */
    @Synchronized
    private fun startBluetoothService() {
        // Cancel any thread attempting to make a connection
        if(mConnectThread != null){
            mConnectThread?.cancel()
            mConnectThread = null
        }
        // Cancel any thread currently running a connection
        if (mConnectedThread != null) {
            mConnectedThread?.cancel()
            mConnectedThread = null
        }

        // Start the thread to listen on a BluetoothServerSocket
        if (mAcceptThread == null) {
            Log.i(TAG,"Running an accept thread")
            mAcceptThread = AcceptThread()
            mAcceptThread?.start()
        }
    }


    /**
     * Any live link is closed first; its reader sees the cancelled flag, so it only reports the
     * disconnect and does not restart listening. The AcceptThread stays up, so an incoming link
     * can still arrive while dialling.
     */
    @Synchronized
    private fun connect(device: BluetoothDevice) {
        Log.d(TAG, "connect to: $device")
        // Cancel any thread attempting to make a connection
        if (mState == STATE_CONNECTING) {
            if (mConnectThread != null) {
                mConnectThread?.cancel()
                mConnectThread = null
            }
        }
        // Cancel any thread currently running a connection
        if (mConnectedThread != null) {
            mConnectedThread?.cancel()
            mConnectedThread = null
            // Cleared here because connectionLost leaves connectedDevice untouched for a cancelled
            // link.
            connectedDevice = null
        }

        // Start the thread to connect with the given device
        mConnectThread = ConnectThread(device)
        mConnectThread?.start()
    }

    /**
     * Reached from the AcceptThread, already holding the service monitor, which is reentrant, or
     * from a ConnectThread after a successful dial.
     */
    @Synchronized
    private fun connected(socket: BluetoothSocket, device: BluetoothDevice) {
        Log.i(TAG,"About to connect to this device")
        // Cancel any thread currently running a connection
        if (mConnectedThread != null) {
            mConnectedThread?.cancel()
            mConnectedThread = null
        }

        // Cancel the accept thread because we only want to connect to one device
        if (mAcceptThread != null) {
            // When the caller is the AcceptThread itself, this closes its own server socket; its
            // loop then ends because the new ConnectedThread has set CONNECTED.
            mAcceptThread?.cancel()
            mAcceptThread = null
        }
        // Constructing the ConnectedThread sets mState to CONNECTED, which ends the accept loop
        // and lets write() send.
        mConnectedThread = ConnectedThread(socket)
        mConnectedThread?.start()
        connectedDevice = device
        // The device goes out as EXTRA_DEVICE alone, since pushBroadcastMessage adds the message
        // text only when no device is given.
        pushBroadcastMessage(MESSAGE_DEVICE_NAME,device,null)

    }

    /**
     * Called on the reader thread. A link that this service cancelled is only reported; after a
     * drop the state is reset to NONE before listening restarts.
     */
    private fun connectionLost(cancelled: Boolean){
        // For a cancelled link the device is left alone, because connect and stop clear it
        // themselves and connected replaces it.
        if (!cancelled) connectedDevice = null
        pushBroadcastMessage(MESSAGE_DISCONNECTED,null,"The connection to the device was lost")
        if (cancelled) return
        // The old AcceptThread was cancelled in connected(), so startBluetoothService builds a new
        // one, whose init moves NONE to LISTEN.
        mState = STATE_NONE
        startBluetoothService()
    }


    /**
     * Called on the dialling thread; an open server socket goes on listening, else a new one starts.
     */
    private fun connectionFailed(){
        pushBroadcastMessage(MESSAGE_STATE_CHANGE,null,"Unable to connect to the device")
        // Set here because a reused AcceptThread does not run its init again to set LISTEN.
        mState = STATE_LISTEN
        startBluetoothService()
    }

    /**
     * Commands are sent as UTF-8 bytes.
     */
    private fun write(message: String) {
        val byteCommand = message.toByteArray(Charsets.UTF_8)
        write(byteCommand)
    }
    /**
     * The thread is taken under the lock, but the socket write happens outside it, so a slow write
     * does not block other synchronized calls. When not CONNECTED the bytes are dropped without
     * notice; for example, a send during CONNECTING returns at once.
     */
    private fun write(out: ByteArray) {
        val r: ConnectedThread
        synchronized(this) {
            if (mState != STATE_CONNECTED) return
            r = mConnectedThread!!
        }
        r.write(out)
    }
    /**
     * Holds the RFCOMM server socket; each accepted client becomes the single link, unless one is
     * already up.
     */
    @SuppressLint("MissingPermission")
    inner class AcceptThread : Thread() {

        /**
         * Stays null when listen failed; run() then ends at once.
         */
        private var mmServerSocket: BluetoothServerSocket? = null
        init {
            try {
                mmServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(NAME_SECURE,SECUREUUID)
                Log.d(TAG, "listen() success")
            } catch (e: IOException) {
                Log.e(TAG, "Socket Type: listen() failed", e)
            }
            // Set to LISTEN even when listen failed.
            mState = STATE_LISTEN
        }

        override fun run() {
            name = "TillAcceptThread"
            // accept() blocks until a client connects or until cancel() closes the server socket,
            // which makes it throw and ends the loop.
            var socket: BluetoothSocket? = null

            // Listen to the server socket if we're not connected
            while (mState != STATE_CONNECTED) {
                try {
                    // There is no server socket when listen() failed, as with Bluetooth off.
                    socket = mmServerSocket?.accept() ?: break
                } catch (e: IOException) {
                    // A close from cancel() also lands here, so it ends the thread quietly.
                    Log.e(TAG, "Socket accept failed", e)
                    break
                }
                // If a connection was accepted
                if (socket != null) {
                    // Taking the service monitor keeps the state check and the hand-off atomic
                    // with respect to connect, connected and startBluetoothService.
                    synchronized(this@IswTillBluetoothService) {
                        when (mState) {
                            // An incoming link is taken both while listening and while a dial is
                            // pending.
                            STATE_LISTEN -> {
                                Log.i(TAG,"I have discovered a device")
                                val remoteDevice : BluetoothDevice = socket.remoteDevice
                                connected(socket,remoteDevice)
                            }
                            STATE_CONNECTING -> {
                                Log.i(TAG,"I have discovered a device")
                                val remoteDevice : BluetoothDevice = socket.remoteDevice
                                connected(socket,remoteDevice)
                            }
                            STATE_CONNECTED -> {
                                // Already connected: close the new socket and stop listening
                                try {
                                    Log.e(TAG, "Connected to the app already")
                                    socket.close()
                                } catch (e: IOException) {
                                    Log.e(TAG, "Could not close unwanted socket", e)
                                }
                                return
                            }
                            else -> {
                                // In STATE_NONE the socket is closed and the loop waits for the
                                // next client.
                                Log.i(TAG,"There is no need to connect currently")
                                try {
                                    socket.close()
                                } catch (e: IOException) {
                                    Log.e(TAG, "Could not close unwanted socket", e)
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Closing the server socket makes a blocked accept() throw, which ends run().
         */
        fun cancel() {
            Log.d(TAG, "Socket cancel")
            try {
                mmServerSocket?.close()
            } catch (e: IOException) {
                Log.e(TAG, "Close socket failed", e)
            }
        }

    }

    /**
     * Dials one device on the SPP UUID. run() blocks in connect() and then either hands the socket
     * to connected() or reports a failure.
     */
    @SuppressLint("MissingPermission")
    inner class ConnectThread(private val device: BluetoothDevice) : Thread() {

        private var mmSocket: BluetoothSocket? = null
        init {
            try {
                mmSocket = device.createRfcommSocketToServiceRecord(SECUREUUID)
                Log.i(TAG,"socket created: $mmSocket")
                Log.i(TAG,"created for ${device.name}")
            } catch (e: IOException) {
                Log.e(TAG, "socket not created", e)
            }
            mState = STATE_CONNECTING
        }

        override fun run() {
            name = "TillConnectThread"
            // An active discovery scan slows a connection attempt, so it is stopped first.
            mAdapter.cancelDiscovery()
            try {
                mmSocket?.connect()
                Log.i(TAG,"socket connected")
            } catch (e: IOException) {
                Log.e(TAG, "socket connect failed", e)
                try {
                    mmSocket?.close()
                } catch (e2: IOException) {
                    Log.e(TAG, "Unable to close()", e2)
                }
                // The failure broadcast goes out and listening resumes; this thread then ends
                // without touching mConnectThread.
                connectionFailed()
                return
            }
            // Cleared under the lock before the hand-off, so a later startBluetoothService or
            // connect does not cancel this thread and close the socket that is now in use.
            synchronized(this@IswTillBluetoothService) {
                mConnectThread = null
            }
            connected(mmSocket!!, device)
        }

        /**
         * Closing the socket makes a blocked connect() throw, which takes the failure path in
         * run().
         */
        fun cancel() {
            try {
                mmSocket?.close()
            } catch (e: IOException) {
                Log.e(TAG, "Unable to close()", e)
            }
        }
    }

    /**
     * Owns the open socket. run() reads on this thread, while write() and cancel() are called from
     * other threads.
     */
    inner class ConnectedThread(private val mmSocket: BluetoothSocket) : Thread() {
        private var mmInStream: InputStream
        private var mmOutputStream : OutputStream
        // Set by cancel(), so the failed read that the close causes is not taken for a drop.
        @Volatile
        private var cancelled = false

        init {
            var tmpIn: InputStream? = null
            var tmpOut: OutputStream? = null
            try {
                tmpIn = mmSocket.inputStream
                tmpOut = mmSocket.outputStream
            } catch (e: IOException) {
                Log.e(TAG, "tmp sockets not created", e)
            }
            mmInStream = tmpIn!!
            mmOutputStream = tmpOut!!
            // Setting CONNECTED in the constructor, not in run(), lets write() succeed even before
            // the reader thread starts.
            mState = STATE_CONNECTED
        }

        override fun run() {
            name = "TillConnectedThread"
            // Each read yields up to 1024 bytes and one MESSAGE_READ broadcast, so a longer reply,
            // or one split by the link, reaches listeners in pieces. A multi-byte UTF-8 character
            // cut at a read boundary decodes to replacement characters.
            val buffer = ByteArray(1024)
            var bytes : Int

            // mState is checked only between reads; a blocked read ends only when the socket is
            // closed or fails.
            while (mState == STATE_CONNECTED){
                try {
                    bytes = mmInStream.read(buffer)
                    val readMessage = String(buffer, 0, bytes, Charsets.UTF_8)
                    pushBroadcastMessage(MESSAGE_READ,null,readMessage)

                } catch (e: IOException){
                    Log.e(TAG, "disconnected", e)
                    // The flag tells connectionLost whether this service closed the socket or the
                    // link dropped.
                    connectionLost(cancelled)
                    break
                }
            }

        }

        /**
         * Write errors are only logged, so callers are not told when bytes fail to send.
         */
        fun write(buffer: ByteArray) {
            try {
                mmOutputStream.write(buffer)
            } catch (e: IOException) {
                Log.e(TAG, "Exception during write", e)
            }
        }

        /**
         * The flag is set before the close so that it is already true when the blocked read
         * throws.
         */
        fun cancel() {
            cancelled = true
            try {
                mmSocket.close()
            } catch (e: IOException) {
                Log.e(TAG, "Close() of connect socket failed", e)
            }
        }
    }
    /**
     * Runs on the main thread. Both extras are read up front, and a branch that needs a missing
     * one does nothing.
     */
    private val mServiceBroadCastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val message = intent?.getStringExtra(EXTRA_MESSAGE)
            val device = intent?.getParcelableExtra<BluetoothDevice>(EXTRA_DEVICE)
            when (intent?.action) {
                // stopSelf leads to onDestroy, which calls stop().
                SERVICE_ACTION_DISCONNECT -> stopSelf()
                SERVICE_ACTION_SEND_COMMAND -> if (message != null) {
                    Log.d(TAG,"Sending a message")
                    write(message)
                }
                SERVICE_ACTION_CONNECT ->{
                    Log.d(TAG,"I got the connect message")
                    if (device != null) {
                        Log.d(TAG,"About to send the connect message")
                        connect(device)
                    }
                }
                // Reports the device on the link; nothing is sent without one.
                SERVICE_ACTION_CONNECTED_DEVICE -> connectedDevice?.let {
                    pushBroadcastMessage(MESSAGE_DEVICE_NAME,it,null)
                }
            }
        }
    }

    /**
     * Sends the closeSerialConnection request before closing, so the till is told the link is
     * ending. cancel() marks the reader as cancelled, so connectionLost only reports the
     * disconnect and does not start listening again.
     */
    fun stop() {
        if (mConnectedThread != null) {
            val command = "<request><command>closeSerialConnection</command></request>"
            val message = command.toByteArray(Charsets.UTF_8)
            mConnectedThread!!.write(message)
            // mConnectedThread is a reference to the connection thread
            mConnectedThread!!.cancel()
            mConnectedThread = null
            connectedDevice = null
        }

        if (mAcceptThread != null) {
            // mAcceptThread is the server socket listening for connections
            mAcceptThread!!.cancel()
            mAcceptThread = null
        }

        // Unregister the broadcast receiver and perform any final cleanup tasks.

        try {
            unregisterReceiver(mServiceBroadCastReceiver)
        } catch (e: Exception) {
            // Receiver was not registered or already unregistered.
        }
        // Ends in NONE, so neither worker loop continues and write() drops further commands.
        mState = STATE_NONE
    }

    private fun registerBroadcastService(){
        val intentFilter = IntentFilter()
        intentFilter.addAction(SERVICE_ACTION_DISCONNECT)
        intentFilter.addAction(SERVICE_ACTION_SEND_COMMAND)
        intentFilter.addAction(SERVICE_ACTION_CONNECT)
        intentFilter.addAction(SERVICE_ACTION_CONNECTED_DEVICE)
        // RECEIVER_NOT_EXPORTED limits senders to this app, and commands must use
        // Context.sendBroadcast, because LocalBroadcastManager does not deliver to receivers
        // registered this way.
        ContextCompat.registerReceiver(
            this,
            mServiceBroadCastReceiver,
            intentFilter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }


    /**
     * Attaches exactly one extra: the device if one is given, otherwise the message, even when it
     * is null. For example, connectionFailed sends MESSAGE_STATE_CHANGE with only EXTRA_MESSAGE.
     * Only receivers registered with LocalBroadcastManager in this process see these broadcasts.
     */
    private fun pushBroadcastMessage(action: String, device: BluetoothDevice?, message: String?) {
        //To push a broadcast message
        println("calling broadcast for $action  and  $message")
        val intent = Intent(action)
        if (device != null) {
            intent.putExtra(EXTRA_DEVICE, device)
        } else {
            intent.putExtra(EXTRA_MESSAGE, message)
        }
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }
}
