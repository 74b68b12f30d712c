/*
 * Reads the device address from the launching intent, falling back to the one ScanActivity saved,
 * and starts both bridge services as foreground services with it. The stop button stops both. The
 * status text is set right after the start requests, not from anything the services report.
 */
package com.solbevia.bridge

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.solbevia.R
import com.solbevia.SppBridgeService
import com.solbevia.TcpBridgeService
import com.solbevia.scan.ScanActivity

/** Starts the SPP and TCP bridges for the picked (or saved) device, and stops them. */
class BridgeActivity : AppCompatActivity() {

    /**
     * Starting and stopping both iterate this list, so they stay matched.
     */
    private val bridges = listOf(SppBridgeService::class.java, TcpBridgeService::class.java)

    @SuppressLint("MissingPermission")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bridge)

        val statusView = findViewById<TextView>(R.id.bridgeStatus)
        val adapter = getSystemService(BluetoothManager::class.java)?.adapter
        // adapter is null without Bluetooth support; the name then shows as empty.
        findViewById<TextView>(R.id.phoneBluetoothName).text =
            getString(R.string.phone_bluetooth_name, adapter?.name ?: "")

        findViewById<MaterialButton>(R.id.discoverableButton).setOnClickListener {
            startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE))
        }
        // Set up before the address check, so stopping works even when nothing was started here.
        findViewById<MaterialButton>(R.id.stopBridgeButton).setOnClickListener {
            bridges.forEach { stopService(Intent(this, it)) }
            statusView.setText(R.string.bridge_stopped)
        }

        val address = intent.getStringExtra(ScanActivity.KEY_DEVICE_ADDRESS)
            ?: getSharedPreferences(ScanActivity.PREFERENCES, MODE_PRIVATE)
                .getString(ScanActivity.KEY_DEVICE_ADDRESS, null)
        if (address == null) {
            statusView.setText(R.string.no_saved_device)
            return
        }
        statusView.setText(R.string.bridge_starting)
        bridges.forEach {
            // Each service must call startForeground soon after; BridgeService does so from
            // onStartCommand through showStatus.
            ContextCompat.startForegroundService(this, Intent(this, it).putExtra(ScanActivity.KEY_DEVICE_ADDRESS, address))
        }
        statusView.setText(R.string.bridge_active)
    }
}
