/*
 * Plays the serial adapter for Robolectric tests. setUp prepares Bluetooth, permissions and the
 * saved address. Once the code under test has called connectGatt, accept finishes the handshake on
 * the newest GATT; notify then feeds incoming text, and written reads what was sent.
 */
package com.solbevia

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.os.Looper
import com.solbevia.scan.ScanActivity
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The FFE0/FFE1 serial adapter, played through Robolectric's Bluetooth shadows. */
object TestDevice {
    /**
     * Upper-case hex, as BluetoothAdapter.checkBluetoothAddress requires.
     */
    const val ADDRESS = "00:11:22:33:44:55"

    val app get() = RuntimeEnvironment.getApplication()
    val adapter: BluetoothAdapter get() = app.getSystemService(BluetoothManager::class.java).adapter
    val device get() = adapter.getRemoteDevice(ADDRESS)
    /**
     * The newest GATT from connectGatt; throws when none has been opened yet.
     */
    val gatt: BluetoothGatt get() = shadowOf(device).bluetoothGatts.last()
    /**
     * Set by accept; notify before accept throws.
     */
    lateinit var characteristic: BluetoothGattCharacteristic

    /** Bluetooth on and the permissions granted; the address saved as ScanActivity saves it. */
    fun setUp(savedAddress: String? = ADDRESS) {
        shadowOf(adapter).setEnabled(true)
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE
        )
        // Passing null stores no address, since putString with null removes the key.
        app.getSharedPreferences(ScanActivity.PREFERENCES, 0).edit()
            .putString(ScanActivity.KEY_DEVICE_ADDRESS, savedAddress).commit()
    }

    /** Accepts the latest GATT connection: FFE0 with FFE1 is found and notifications go on. */
    fun accept() {
        characteristic = BluetoothGattCharacteristic(
            BleService.FFE1_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE
        )
        characteristic.addDescriptor(BluetoothGattDescriptor(BleService.CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE))
        val service = BluetoothGattService(ScanActivity.FFE0_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(characteristic)
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(gatt).allowCharacteristicNotification(characteristic)
        // Reports the link as up, which starts BleService's discovery chain; idle then runs
        // whatever that posted to the main looper.
        shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        idle()
    }

    /** A notification from FFE1, as the framework gives it. */
    @Suppress("DEPRECATION")
    fun notify(text: String) {
        // Set first because BleService reads c.value rather than the passed bytes.
        characteristic.value = text.toByteArray()
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic, text.toByteArray())
        idle()
    }

    /**
     * Latest written bytes as text; null before any write.
     */
    fun written(): String? = shadowOf(gatt).latestWrittenBytes?.let { String(it) }

    fun <T : Any> eventually(value: () -> T?): T {
        // Up to 500 rounds with 10 ms sleeps, about 5 seconds, idling the main looper each round
        // so posted work runs; the first non-null value is returned.
        repeat(500) {
            idle()
            value()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
