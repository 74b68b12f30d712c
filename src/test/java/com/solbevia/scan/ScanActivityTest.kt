/*
 * Robolectric tests for ScanActivity: scan setup, the device list, status messages, permission and
 * Bluetooth-enable flows, refresh, and picking a device. scanned fetches the single registered LE
 * scan callback, and seen feeds it a result for an address, name and RSSI. rows forces the
 * RecyclerView to lay out, then reads each row as "name address rssi". Picking a device is checked
 * against shared preferences and the started BridgeActivity intent.
 */
package com.solbevia.scan

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.pm.PackageManager
import android.os.ParcelUuid
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solbevia.R
import com.solbevia.TestDevice
import com.solbevia.TestDevice.adapter
import com.solbevia.TestDevice.app
import com.solbevia.bridge.BridgeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScanActivityTest {

    private fun open(): ScanActivity = Robolectric.buildActivity(ScanActivity::class.java).setup().get()

    /**
     * single fails if no callback, or more than one, is registered, so each test relies on exactly
     * one live scan.
     */
    private fun scanned() = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()

    /**
     * The four-argument ScanResult constructor is deprecated.
     */
    @Suppress("DEPRECATION")
    private fun ScanCallback.seen(address: String, name: String?, rssi: Int) {
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        // No scan record and a zero timestamp; only the device and the RSSI matter to the list.
        onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(device, null, rssi, 0))
    }

    private fun ScanActivity.rows(): List<String> {
        val list = findViewById<RecyclerView>(R.id.deviceList)
        // Robolectric creates no row views until the RecyclerView is measured and laid out. The
        // 1000x2000 layout gives room for every row, and childCount counts only rows that were
        // laid out.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        return (0 until list.childCount).map { i ->
            listOf(R.id.deviceName, R.id.deviceAddress, R.id.deviceRssi).joinToString(" ") { list.getChildAt(i).findViewById<TextView>(it).text }
        }
    }

    private fun ScanActivity.status() = findViewById<TextView>(R.id.scanStatus).text.toString()

    @Test
    fun listsEachFfe0DeviceOnce() {
        TestDevice.setUp()
        val activity = open()
        // Exactly one active scan carrying exactly one filter, on the FFE0 service UUID.
        val filter = shadowOf(adapter.bluetoothLeScanner).activeScans.single().scanFilters().single()
        assertEquals(ParcelUuid(ScanActivity.FFE0_UUID), filter.serviceUuid)
        assertEquals(app.getString(R.string.scanning), activity.status())

        scanned().seen("00:11:22:33:44:55", "OBD-1", -60)
        scanned().seen("66:77:88:99:AA:BB", null, -80)
        // Second sighting of the first address: the list keeps one row for it with the newer RSSI,
        // so the expected rows are "-42 dBm" for OBD-1 and "Unknown device" for the nameless one,
        // in first-seen order.
        scanned().seen("00:11:22:33:44:55", "OBD-1", -42)
        assertEquals(
            listOf("OBD-1 00:11:22:33:44:55 -42 dBm", "Unknown device 66:77:88:99:AA:BB -80 dBm"),
            activity.rows()
        )
        scanned().onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR)
        // SCAN_FAILED_INTERNAL_ERROR is 3, and the status shows that error code.
        assertEquals(app.getString(R.string.scan_failed, 3), activity.status())
    }

    @Test
    fun refusedPermissionsAreShown() {
        // There is no TestDevice.setUp here, so the activity asks for permissions, and every one
        // of them is answered PERMISSION_DENIED.
        val activity = open()
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }
        )
        assertEquals(app.getString(R.string.permissions_missing), activity.status())
    }

    @Test
    fun asksToTurnBluetoothOn() {
        TestDevice.setUp()
        shadowOf(adapter).setEnabled(false)
        val activity = open()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.action)
        // Result code 0 is RESULT_CANCELED, i.e. the user declined to enable Bluetooth.
        shadowOf(activity).receiveResult(request.intent, 0, null)
        assertEquals(app.getString(R.string.bluetooth_disabled), activity.status())
    }

    @Test
    fun refreshScansAgainFromAnEmptyList() {
        TestDevice.setUp()
        val activity = open()
        scanned().seen(TestDevice.ADDRESS, "OBD-1", -60)
        activity.findViewById<TextView>(R.id.refreshButton).performClick()
        assertEquals(emptyList<String>(), activity.rows())
        // After refresh the list is empty and exactly one scan is active.
        assertEquals(1, shadowOf(adapter.bluetoothLeScanner).activeScans.size)
    }

    @Test
    fun pickingADeviceSavesItAndOpensTheBridgeAsTheBridgeButtonDoes() {
        TestDevice.setUp(savedAddress = null)
        val activity = open()
        scanned().seen(TestDevice.ADDRESS, "OBD-1", -60)
        // Lays out the list so that child 0 exists to be clicked.
        activity.rows()
        activity.findViewById<RecyclerView>(R.id.deviceList).getChildAt(0).performClick()

        // Mode 0 is MODE_PRIVATE.
        val prefs = app.getSharedPreferences(ScanActivity.PREFERENCES, 0)
        assertEquals(TestDevice.ADDRESS, prefs.getString(ScanActivity.KEY_DEVICE_ADDRESS, null))
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(BridgeActivity::class.java.name, next.component?.className)
        assertEquals(TestDevice.ADDRESS, next.getStringExtra(ScanActivity.KEY_DEVICE_ADDRESS))

        activity.findViewById<TextView>(R.id.bridgeButton).performClick()
        shadowOf(activity).nextStartedActivity.run {
            assertEquals(BridgeActivity::class.java.name, component?.className)
            // The bridge button opens the same screen but with no address extra.
            assertFalse(hasExtra(ScanActivity.KEY_DEVICE_ADDRESS))
        }
    }
}
