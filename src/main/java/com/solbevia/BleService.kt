/*
 * Keeps one GATT connection and turns its callbacks into Listener calls. connect opens a new GATT
 * after closing the old one; gattCallback then discovers services, finds FFE1 under FFE0 and
 * writes its CCCD. Only a successful descriptor write sets characteristic, which makes ready true
 * and lets write send bytes. Failures reach onError through fail, and closeGatt clears both
 * fields, so writes return false until the next link is ready.
 */
package com.solbevia

import android.Manifest
import android.annotation.SuppressLint
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Binder
import android.os.Build
import android.os.IBinder
import com.solbevia.scan.ScanActivity
import java.util.UUID

/**
 * Holds the GATT link to the serial adapter: service FFE0, characteristic FFE1 with notifications
 * on. The terminal binds it; the bridges extend it and listen to themselves.
 */
@SuppressLint("MissingPermission")
@Suppress("DEPRECATION")
open class BleService : Service() {

    interface Listener {
        fun onConnectionChanged(connected: Boolean)
        fun onError(message: String)
        fun onDataReceived(data: ByteArray)
    }

    inner class LocalBinder : Binder() {
        val service: BleService get() = this@BleService
    }

    /**
     * Null drops every event, since each call goes through a safe call.
     */
    var listener: Listener? = null

    private val binder = LocalBinder()
    /**
     * The current connection; callbacks compare their GATT with it to ignore a closed one.
     */
    private var gatt: BluetoothGatt? = null

    /** Set once notifications are on: from then on the link is ready for writes. */
    @Volatile private var characteristic: BluetoothGattCharacteristic? = null

    val ready: Boolean get() = characteristic != null

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            when {
                // Any failed status is an error; only the current GATT is torn down, so a late
                // failure from a closed one leaves a newer link alone.
                status != BluetoothGatt.GATT_SUCCESS -> {
                    fail(R.string.gatt_error)
                    if (g == gatt) disconnect()
                }
                // Discovery runs asynchronously and ends in onServicesDiscovered.
                newState == BluetoothProfile.STATE_CONNECTED ->
                    if (!g.discoverServices()) fail(R.string.service_discovery_failed)
                // A link that the device or the system dropped; a stale GATT object is ignored.
                newState == BluetoothProfile.STATE_DISCONNECTED -> if (g == gatt) disconnect()
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            // Each missing step reports and returns early, leaving characteristic null so ready
            // stays false.
            if (status != BluetoothGatt.GATT_SUCCESS) return fail(R.string.service_discovery_failed)
            val c = g.getService(ScanActivity.FFE0_UUID)?.getCharacteristic(FFE1_UUID)
                ?: return fail(R.string.characteristic_not_found)
            val descriptor = c.getDescriptor(CCCD_UUID)
                ?: return fail(R.string.notification_descriptor_not_found)
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            // Both the local switch and the remote CCCD write are needed; if the first returns
            // false, the descriptor is not written.
            if (!g.setCharacteristicNotification(c, true) || !g.writeDescriptor(descriptor)) {
                fail(R.string.notifications_failed)
            }
        }

        // The CCCD is the only descriptor written here, so success means notifications are on;
        // characteristic is set before the listener hears, so the listener already sees ready as
        // true.
        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) return fail(R.string.notifications_failed)
            characteristic = descriptor.characteristic
            listener?.onConnectionChanged(true)
        }

        // The framework sets the value before this call on every API level.
        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            listener?.onDataReceived(c.value)
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) fail(R.string.gatt_write_error)
        }
    }

    override fun onBind(intent: Intent): IBinder = binder

    override fun onDestroy() {
        closeGatt()
        super.onDestroy()
    }

    fun connect(address: String) {
        // checkBluetoothAddress wants six upper-case hex pairs such as "00:11:22:33:44:55";
        // "00:11:22:33:44:5a" fails.
        if (!BluetoothAdapter.checkBluetoothAddress(address)) return fail(R.string.invalid_device_address)
        val adapter = getSystemService(BluetoothManager::class.java)?.adapter
            ?: return fail(R.string.bluetooth_unavailable)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
        ) return fail(R.string.connect_permission_missing)
        // Closing first keeps one GATT open; autoConnect false asks for a direct connection, and
        // TRANSPORT_LE forces LE on dual-mode devices.
        closeGatt()
        gatt = adapter.getRemoteDevice(address)
            .connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    /** Ends the link; the listener hears of it here, since a closed GATT reports nothing more. */
    fun disconnect() {
        closeGatt()
        // Reports false even when no GATT was open.
        listener?.onConnectionChanged(false)
    }

    /**
     * For example, "AT" becomes the two bytes 0x41 0x54.
     */
    fun sendCommand(text: String): Boolean = write(text.toByteArray(Charsets.UTF_8))

    /** Writes to FFE1; false when no link is ready or the write could not start. */
    fun write(bytes: ByteArray): Boolean {
        val g = gatt ?: return false
        val c = characteristic ?: return false
        c.value = bytes
        if (!g.writeCharacteristic(c)) {
            fail(R.string.write_failed)
            return false
        }
        return true
    }

    private fun closeGatt() {
        // No-op without a connection; the fields are cleared before disconnect and close, so
        // callbacks that still arrive no longer match gatt.
        val g = gatt ?: return
        gatt = null
        characteristic = null
        g.disconnect()
        g.close()
    }

    private fun fail(message: Int) {
        listener?.onError(getString(message))
    }

    companion object {
        val FFE1_UUID: UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb")
        val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
