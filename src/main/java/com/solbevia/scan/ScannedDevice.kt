/*
 * Holds one scan result: the device plus its changeable name and signal strength.
 */
package com.solbevia.scan

import android.bluetooth.BluetoothDevice

data class ScannedDevice(
    val device: BluetoothDevice,
    var name: String?,
    var rssi: Int
)
