package com.solbevia

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.solbevia.scan.ScanActivity
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * What the SPP and TCP bridges share: the BLE link of BleService, which the bridge listens to
 * itself, a foreground notification, and one client at a time whose bytes pass both ways.
 */
abstract class BridgeService(private val notificationId: Int) : BleService(), BleService.Listener {

    @Volatile protected var running = false
    /** The bridge's server socket, closed with the bridge. */
    @Volatile protected var server: Closeable? = null
    @Volatile private var client: Closeable? = null
    @Volatile private var clientOutput: OutputStream? = null
    private var address: String? = null
    protected val handler = Handler(Looper.getMainLooper())

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!running) {
            running = true
            address = intent?.getStringExtra(ScanActivity.KEY_DEVICE_ADDRESS)
            listener = this
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.bridge_channel_name), NotificationManager.IMPORTANCE_LOW)
            )
            showStatus(getString(R.string.bridge_notification_starting))
            startBridge()
        }
        return START_NOT_STICKY
    }

    /** Starts the bridge's threads; called once, on the main thread. */
    protected abstract fun startBridge()

    override fun onDestroy() {
        running = false
        handler.removeCallbacksAndMessages(null)
        close(server)
        closeClient()
        listener = null
        super.onDestroy()
    }

    /** Connects the BLE device of this bridge, showing [statusText] while it does. */
    protected fun connectBle(statusText: Int) {
        showStatus(getString(statusText))
        address?.let { connect(it) }
    }

    /** Passes the client's bytes to FFE1 until it closes, on the calling thread. */
    protected fun serveClient(socket: Closeable, input: InputStream, output: OutputStream, connectedText: Int) {
        client = socket
        clientOutput = output
        showStatus(getString(connectedText))
        val buffer = ByteArray(512)
        try {
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                write(buffer.copyOf(count))
            }
        } catch (e: IOException) {
            // The client went away.
        }
        closeClient()
        if (running) showStatus(getString(R.string.bridge_client_disconnected))
    }

    private fun closeClient() {
        clientOutput = null
        close(client)
        client = null
    }

    private fun close(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (e: IOException) {
        }
    }

    override fun onConnectionChanged(connected: Boolean) {
        showStatus(getString(if (connected) R.string.connected else R.string.disconnected))
    }

    override fun onError(message: String) = showStatus(message)

    override fun onDataReceived(data: ByteArray) {
        try {
            clientOutput?.apply { write(data); flush() }
        } catch (e: IOException) {
            closeClient()
        }
    }

    /** Shows the bridge's state and [detail] in its foreground notification, from any thread. */
    protected fun showStatus(detail: String) {
        handler.post {
            val notification = Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle(getString(R.string.bridge_notification_title))
                .setContentText(getString(if (ready) R.string.bridge_notification_active else R.string.bridge_notification_starting))
                .setSubText(detail)
                .build()
            if (running) startForeground(notificationId, notification)
        }
    }

    companion object {
        const val CHANNEL_ID = "bridge"
    }
}
