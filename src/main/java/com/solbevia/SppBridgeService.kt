/*
 * Runs the SPP side of the bridge: an RFCOMM server under the standard serial-port UUID that
 * serves one client at a time, plus the BLE connection.
 */
package com.solbevia

import android.bluetooth.BluetoothManager
import java.io.IOException
import java.util.UUID

/** Bridges the BLE device to a client that opens this phone's classic Bluetooth serial port. */
class SppBridgeService : BridgeService(1) {

    override fun startBridge() {
        Thread(SppBridgeTask(this, 0)).start()
        SppBridgeTask(this, 1).run()
    }

    companion object {
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        @JvmStatic
        fun runAcceptClients(service: SppBridgeService): Unit = with(service) {
            // Without an adapter the server never starts and nothing is reported.
            val adapter = getSystemService(BluetoothManager::class.java)?.adapter ?: return
            try {
                val server = adapter.listenUsingRfcommWithServiceRecord(getString(R.string.app_name), SPP_UUID)
                // Stored in the service's server field so onDestroy can close it, which makes a
                // blocked accept throw.
                this.server = server
                while (running) {
                    showStatus(getString(R.string.bridge_spp_listening))
                    val socket = server.accept()
                    // serveClient blocks until this client leaves, so the next accept waits.
                    serveClient(socket, socket.inputStream, socket.outputStream, R.string.bridge_client_connected)
                }
            } catch (e: IOException) {
                if (running) showStatus(getString(R.string.spp_server_error, e.message))
            }
        }

        @JvmStatic
        fun runConnectBle(service: SppBridgeService) = service.connectBle(R.string.bridge_ble_connecting)
    }
}
