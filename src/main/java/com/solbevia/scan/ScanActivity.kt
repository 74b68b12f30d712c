/*
 * Scans for nearby Bluetooth LE devices that advertise one service, lists them, and opens
 * BridgeActivity with the chosen device's address. onCreate sets up the list and buttons, then
 * calls ensurePermissionsAndScan, which either starts a scan or asks for the missing permissions.
 * startScan checks permissions, then the adapter, then whether Bluetooth is on, then the scanner.
 * A failed check either shows a status or launches a request whose result handler calls startScan
 * again. Results go from scanCallback into deviceAdapter, and the scanning flag is shared by
 * startScan, stopScan and onScanFailed so that stopScan acts only while a scan is running.
 */
package com.solbevia.scan

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.ParcelUuid
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solbevia.R
import com.solbevia.bridge.BridgeActivity
import com.google.android.material.button.MaterialButton

import java.util.UUID

class ScanActivity : AppCompatActivity() {

    /**
     * Lazy, so the system service is looked up only after the activity exists; null when there is
     * no BluetoothManager or adapter, which startScan reports as ble_not_supported.
     */
    private val bluetoothAdapter: BluetoothAdapter? by lazy {
        getSystemService(BluetoothManager::class.java)?.adapter
    }

    private lateinit var deviceAdapter: BleDeviceAdapter
    private lateinit var statusView: TextView

    /**
     * Set only after startScan succeeds and cleared by stopScan or a failed scan.
     */
    private var scanning = false
    private var selectedDevice: BluetoothDevice? = null

    /**
     * Launchers are created as fields because the Activity Result API needs them registered before
     * the activity starts. The scan goes ahead only if every requested permission was granted.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        val allGranted = results.values.all { it }
        if (allGranted) {
            startScan()
        } else {
            statusView.setText(R.string.permissions_missing)
            Toast.makeText(this, R.string.permissions_required, Toast.LENGTH_LONG).show()
        }
    }

    private val bluetoothEnableLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // The result code is ignored; the adapter's live state decides, so Bluetooth turned on by
        // any route still starts the scan.
        if (bluetoothAdapter?.isEnabled == true) {
            startScan()
        } else {
            statusView.setText(R.string.bluetooth_disabled)
        }
    }

    /**
     * One instance is passed to both startScan and stopScan, since the scanner identifies the scan
     * to stop by this callback object.
     */
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = result.device
            // The advertised name wins over the device's own name; both may be null.
            val name = result.scanRecord?.deviceName ?: result.device.name
            deviceAdapter.addOrUpdate(device, name, result.rssi)
        }

        override fun onScanFailed(errorCode: Int) {
            // Clearing the flag makes a later stopScan skip the stop call for a scan that never
            // ran.
            scanning = false
            statusView.setText(getString(R.string.scan_failed, errorCode))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan)

        statusView = findViewById(R.id.scanStatus)
        deviceAdapter = BleDeviceAdapter(::onDeviceSelected)

        val list = findViewById<RecyclerView>(R.id.deviceList)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = deviceAdapter

        // Stopping first keeps the same callback from being registered for two scans at once;
        // startScan then empties the list.
        findViewById<MaterialButton>(R.id.refreshButton).setOnClickListener {
            stopScan()
            startScan()
        }

        // Opens the bridge without an address extra, unlike openBridge.
        findViewById<MaterialButton>(R.id.bridgeButton).setOnClickListener {
            startActivity(Intent(this, BridgeActivity::class.java))
        }

        ensurePermissionsAndScan()
    }

    override fun onDestroy() {
        stopScan()
        super.onDestroy()
    }

    private fun ensurePermissionsAndScan() {
        val permissions = requiredPermissions()
        // Only permissions not yet granted are requested.
        val missing = permissions.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) {
            startScan()
        } else {
            permissionLauncher.launch(missing.toTypedArray())
        }
    }

    @SuppressLint("MissingPermission")
    private fun startScan() {
        // startScan is also reached from the launchers and the refresh button, so permissions are
        // checked again here.
        if (!hasBlePermissions()) {
            ensurePermissionsAndScan()
            return
        }

        val adapter = bluetoothAdapter
        if (adapter == null) {
            statusView.setText(R.string.ble_not_supported)
            return
        }
        if (!adapter.isEnabled) {
            bluetoothEnableLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
            return
        }

        val scanner = adapter.bluetoothLeScanner
        if (scanner == null) {
            statusView.setText(R.string.scan_unavailable)
            return
        }

        // Empties the list so devices from an earlier scan do not stay shown.
        deviceAdapter.clear()
        val filter = ScanFilter.Builder()
            .setServiceUuid(ParcelUuid(FFE0_UUID))
            .build()
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        scanner.startScan(listOf(filter), settings, scanCallback)
        scanning = true
        statusView.setText(R.string.scanning)
    }

    @SuppressLint("MissingPermission")
    private fun stopScan() {
        if (!scanning) return
        // Scanner calls need these permissions, so the stop is skipped if they were revoked.
        if (!hasBlePermissions()) return
        bluetoothAdapter?.bluetoothLeScanner?.stopScan(scanCallback)
        scanning = false
    }

    @SuppressLint("MissingPermission")
    fun onDeviceSelected(device: ScannedDevice) {
        // Returns silently without the connect permission; below Android 12 this check always
        // passes.
        if (!hasConnectPermission()) return
        stopScan()
        selectedDevice = device.device
        openBridge(device.device)
    }

    private fun openBridge(device: BluetoothDevice) {
        val prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE)
        // The address is saved under the same key that is used for the intent extra.
        prefs.edit().putString(KEY_DEVICE_ADDRESS, device.address).apply()

        val intent = Intent(this, BridgeActivity::class.java)
        intent.putExtra(KEY_DEVICE_ADDRESS, device.address)
        startActivity(intent)
    }

    private fun hasBlePermissions(): Boolean {
        return requiredPermissions().all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }
    }

    private fun hasConnectPermission(): Boolean {
        // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (S) on.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
    }

    private fun requiredPermissions(): Array<String> {
        // Android 12 and later use the Bluetooth permissions; older versions need fine location to
        // scan.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE
            )
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    companion object {
        /**
         * Shared key for the preferences entry and the BridgeActivity extra.
         */
        const val KEY_DEVICE_ADDRESS = "device_address"
        const val PREFERENCES = "carly_ble_preferences"

        // Only devices advertising the FFE0 service are listed by the scan.
        val FFE0_UUID: UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")
    }
}
