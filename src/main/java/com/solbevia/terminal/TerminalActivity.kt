/*
 * Runs a text terminal for a saved BLE device: while visible, the activity binds to BleService,
 * registers itself as its listener and asks it to connect to the address that ScanActivity's
 * preferences hold. Typed commands are passed to the service and echoed only when sending
 * succeeds. Connection changes, errors and received bytes come back through the listener methods
 * and are posted with runOnUiThread so views are updated on the main thread. The listener is
 * cleared before unbinding in onStop, so a stopped activity is no longer the service's listener.
 */
package com.solbevia.terminal

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.solbevia.BleService
import com.solbevia.R
import com.solbevia.scan.ScanActivity
import com.google.android.material.button.MaterialButton

class TerminalActivity : AppCompatActivity(), BleService.Listener {

    private lateinit var statusView: TextView
    private lateinit var outputView: TextView
    private lateinit var outputScroll: ScrollView
    private lateinit var commandInput: EditText
    private lateinit var sendButton: MaterialButton

    private var bleService: BleService? = null
    /**
     * Holds bindService's result so onStop only unbinds a binding that was made; unbinding one
     * that wasn't would throw IllegalArgumentException.
     */
    private var bound = false

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // The cast requires the service to return its LocalBinder, which only works when it
            // runs in this process.
            bleService = (service as BleService.LocalBinder).service
            bleService?.listener = this@TerminalActivity
            // Called only after bleService is set, because connectSavedDevice reaches the service
            // through that field.
            connectSavedDevice()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // The binding stays until onStop unbinds it; the service may come back.
            bleService = null
            updateStatus(false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terminal)

        statusView = findViewById(R.id.connectionStatus)
        outputView = findViewById(R.id.terminalOutput)
        outputScroll = findViewById(R.id.outputScroll)
        commandInput = findViewById(R.id.commandInput)
        sendButton = findViewById(R.id.sendButton)

        sendButton.setOnClickListener { sendCommand() }

        findViewById<MaterialButton>(R.id.disconnectButton).setOnClickListener {
            bleService?.disconnect()
        }

        // Send stays disabled until onConnectionChanged reports true.
        updateStatus(false)
    }

    override fun onStart() {
        super.onStart()
        bound = bindService(Intent(this, BleService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onStop() {
        if (bound) {
            // Cleared before unbinding so callbacks stop reaching this activity once it is
            // stopped.
            bleService?.listener = null
            unbindService(serviceConnection)
            bound = false
        }
        super.onStop()
    }

    private fun connectSavedDevice() {
        val prefs = getSharedPreferences(ScanActivity.PREFERENCES, MODE_PRIVATE)
        val address = prefs.getString(ScanActivity.KEY_DEVICE_ADDRESS, null)
        // Without a saved address the activity hands control back to the scanner and finishes
        // rather than waiting.
        if (address == null) {
            // No saved device: send the user back to the scanner
            Toast.makeText(this, R.string.no_saved_device, Toast.LENGTH_LONG).show()
            startActivity(Intent(this, ScanActivity::class.java))
            finish()
            return
        }
        statusView.setText(R.string.connecting)
        bleService?.connect(address)
    }

    private fun sendCommand() {
        val command = commandInput.text.toString()
        // Input such as "   " is dropped; the echo is trimmed but the untrimmed text is what gets
        // sent.
        if (command.isBlank()) return

        val activeService = bleService ?: run {
            Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show()
            return
        }

        if (activeService.sendCommand(command)) {
            appendOutput("> ${command.trim()}\n")
            commandInput.text.clear()
        } else {
            // The input is left in place on failure so the user can retry it.
            Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show()
        }
    }

    private fun appendOutput(text: String) {
        outputView.append(text)
        // Posted so scrolling runs after the appended text is laid out; scrolling at once could
        // stop short of the newest line.
        outputScroll.post { outputScroll.fullScroll(View.FOCUS_DOWN) }
    }

    private fun updateStatus(connected: Boolean) {
        statusView.setText(if (connected) R.string.connected else R.string.disconnected)
        sendButton.isEnabled = connected
    }

    override fun onConnectionChanged(connected: Boolean) {
        runOnUiThread {
            updateStatus(connected)
            if (connected) {
                appendOutput(getString(R.string.connected_message) + "\n")
            } else {
                appendOutput(getString(R.string.disconnected_message) + "\n")
            }
        }
    }

    override fun onError(message: String) {
        runOnUiThread { appendOutput(getString(R.string.error_line, message) + "\n"); Toast.makeText(this, message, Toast.LENGTH_SHORT).show() }
    }

    override fun onDataReceived(data: ByteArray) {
        // Each chunk is decoded on its own, so a multibyte character split across two chunks shows
        // as replacement characters; no newline is added.
        runOnUiThread { appendOutput(String(data, Charsets.UTF_8)) }
    }
}
