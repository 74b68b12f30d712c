/*
 * Robolectric tests for the bridge screen and for the two bridge services it starts. The screen
 * tests build BridgeActivity with or without an address extra, then check which services were
 * started or stopped, in order, and the status text. The service tests go through start, which
 * keeps the service controller in bridge so that stopBridge destroys it after each test. Both
 * client tests share passesBytesBothWays: lines go in on the client side and are matched against
 * what TestDevice records as written, then a notification comes back and is read from the client
 * stream.
 */
package com.solbevia.bridge

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothServerSocket
import android.content.Intent
import android.widget.TextView
import com.solbevia.BridgeService
import com.solbevia.R
import com.solbevia.SppBridgeService
import com.solbevia.TcpBridgeService
import com.solbevia.TestDevice
import com.solbevia.TestDevice.app
import com.solbevia.TestDevice.eventually
import com.solbevia.scan.ScanActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers
import java.io.InputStream
import java.net.Socket
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BridgeTest {

    /**
     * Set only by start; stays null in tests that just open the activity, which is why the
     * teardown uses a safe call.
     */
    private var bridge: ServiceController<out BridgeService>? = null

    @After
    fun stopBridge() {
        bridge?.destroy()
    }

    /**
     * The adapter name is set to "Pixel" so the phone-name label can be checked. The extra may be
     * null; tests pair it with a TestDevice.setUp choice of saved address.
     */
    private fun openScreen(extra: String?): BridgeActivity {
        TestDevice.adapter.setName("Pixel")
        val intent = Intent(app, BridgeActivity::class.java).putExtra(ScanActivity.KEY_DEVICE_ADDRESS, extra)
        return Robolectric.buildActivity(BridgeActivity::class.java, intent).setup().get()
    }

    private fun BridgeActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun <T : BridgeService> start(type: Class<T>): T {
        TestDevice.setUp()
        val intent = Intent(app, type).putExtra(ScanActivity.KEY_DEVICE_ADDRESS, TestDevice.ADDRESS)
        // create then startCommand(flags 0, startId 1) runs the service lifecycle; also stores the
        // controller before get returns the service.
        val service = Robolectric.buildService(type, intent).create().startCommand(0, 1).also { bridge = it }.get()
        TestDevice.accept()
        return service
    }

    /** Two lines from the client reach FFE1; a notification from the device reaches the client. */
    private fun passesBytesBothWays(send: (String) -> Unit, received: InputStream) {
        for (line in listOf("ATZ\r", "010C\r")) {
            send(line)
            // Waits until the last recorded write equals this exact line, so each line must reach
            // the device as its own write, in order.
            eventually { TestDevice.written()?.takeIf { it == line } }
        }
        TestDevice.notify("OK\r>")
        // Four bytes match "OK\r>" exactly: O, K, carriage return and >.
        val reply = ByteArray(4)
        received.read(reply)
        assertEquals("OK\r>", String(reply))
    }

    @Test
    fun startsBothBridgesForTheAddress() {
        TestDevice.setUp()
        val activity = openScreen(extra = TestDevice.ADDRESS)
        // nextStartedService pops started intents in order, so the SPP service must be started
        // before the TCP one.
        for (type in listOf(SppBridgeService::class.java, TcpBridgeService::class.java)) {
            val started = shadowOf(app).nextStartedService
            assertEquals(type.name, started.component?.className)
            assertEquals(TestDevice.ADDRESS, started.getStringExtra(ScanActivity.KEY_DEVICE_ADDRESS))
        }
        assertEquals(app.getString(R.string.bridge_active), activity.text(R.id.bridgeStatus))
        assertEquals(app.getString(R.string.phone_bluetooth_name, "Pixel"), activity.text(R.id.phoneBluetoothName))
    }

    @Test
    fun withoutAnAddressShowsNoSavedDevice() {
        TestDevice.setUp(savedAddress = null)
        val activity = openScreen(extra = null)
        assertEquals(app.getString(R.string.no_saved_device), activity.text(R.id.bridgeStatus))
        // Null means no service was started at all when there is neither an extra nor a saved
        // address.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun stopBridgeStopsBoth() {
        TestDevice.setUp()
        val activity = openScreen(extra = null)
        activity.findViewById<TextView>(R.id.stopBridgeButton).performClick()
        assertEquals(SppBridgeService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        // Stopped services are also popped in order: SPP first, then TCP.
        assertEquals(TcpBridgeService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertEquals(app.getString(R.string.bridge_stopped), activity.text(R.id.bridgeStatus))
    }

    @Test
    fun sppClientTalksToTheDevice() {
        val service = start(SppBridgeService::class.java)
        // Polls the service's private "server" field by reflection until it is non-null, so the
        // test waits for the server socket to exist.
        val server = eventually { ReflectionHelpers.getField<BluetoothServerSocket>(service, "server") }
        // deviceConnected simulates an incoming connection from TestDevice.device. The shadow of
        // the returned socket gives a feeder, which holds what the client sends, and a sink, which
        // holds what the service writes back.
        val client = shadowOf(shadowOf(server).deviceConnected(TestDevice.device))
        passesBytesBothWays({ client.inputStreamFeeder.write(it.toByteArray()) }, client.outputStreamSink)
        // The service must have gone foreground with notification id 1.
        assertEquals(1, shadowOf(service).lastForegroundNotificationId)
    }

    @Test
    fun tcpClientTalksToTheDevice() {
        start(TcpBridgeService::class.java)
        // runCatching turns a refused connection into null, so eventually keeps retrying on
        // loopback until the service listens on PORT.
        val client = eventually { runCatching { Socket("127.0.0.1", TcpBridgeService.PORT) }.getOrNull() }
        client.use { passesBytesBothWays({ line -> it.getOutputStream().write(line.toByteArray()) }, it.getInputStream()) }
    }

    @Test
    fun tcpBridgeReconnectsAfterADrop() {
        start(TcpBridgeService::class.java)
        // Keeps the first GATT before the drop, because later GATTs are added to the device's
        // list.
        val dropped = TestDevice.gatt
        shadowOf(dropped).gattCallback.onConnectionStateChange(dropped, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
        // Advancing the main looper by exactly RECONNECT_DELAY_MS lets the scheduled reconnect
        // run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(TcpBridgeService.RECONNECT_DELAY_MS, TimeUnit.MILLISECONDS)
        // Two GATTs means the original one plus one made by the reconnect.
        assertEquals(2, shadowOf(TestDevice.device).bluetoothGatts.size)
    }
}
