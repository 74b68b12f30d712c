/*
 * Runs the TCP side of the bridge and, when the BLE link drops while the bridge is running,
 * retries the connection after RECONNECT_DELAY_MS.
 */
package com.solbevia

import java.io.IOException
import java.net.ServerSocket

/** Bridges the BLE device to one TCP client at a time on [PORT], reconnecting the device after it drops. */
class TcpBridgeService : BridgeService(2) {

    override fun startBridge() {
        Thread(TcpBridgeTask(this, 1)).start()
        connectBle(R.string.bridge_ble_connecting)
    }

    override fun onConnectionChanged(connected: Boolean) {
        super.onConnectionChanged(connected)
        // onDestroy removes pending callbacks, so no retry runs after the service stops.
        if (!connected && running) handler.postDelayed(TcpBridgeTask(this, 0), RECONNECT_DELAY_MS)
    }

    companion object {
        const val PORT = 35000
        const val RECONNECT_DELAY_MS = 3000L

        @JvmStatic
        fun runTcpServer(service: TcpBridgeService) = with(service) {
            try {
                // use closes the socket when the loop ends or throws; storing it in server lets
                // onDestroy close it and end a blocked accept.
                ServerSocket(PORT).use { socket ->
                    server = socket
                    while (running) {
                        showStatus(getString(R.string.tcp_listening, PORT))
                        val client = socket.accept()
                        serveClient(client, client.getInputStream(), client.getOutputStream(), R.string.tcp_client_connected)
                    }
                }
            } catch (e: IOException) {
                if (running) showStatus(getString(R.string.error_line, e.message))
            }
        }

        @JvmStatic
        fun runReconnect(service: TcpBridgeService) {
            // Checked again because the service can stop during the 3000 ms delay.
            if (service.running) service.connectBle(R.string.bridge_ble_reconnecting)
        }
    }
}
