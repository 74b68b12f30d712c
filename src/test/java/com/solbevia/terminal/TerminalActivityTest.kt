/*
 * Robolectric tests for TerminalActivity talking to a BleService held by the test. build prepares
 * TestDevice and registers that service's binder, so the activity's bindService reaches the same
 * instance the test inspects. open sets the activity up and runs idle afterwards. send types into
 * the command box and clicks Send. The tests then read the status, the output and the toasts,
 * along with what TestDevice records as written.
 */
package com.solbevia.terminal

import android.content.ComponentName
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import com.solbevia.BleService
import com.solbevia.R
import com.solbevia.TestDevice
import com.solbevia.TestDevice.app
import com.solbevia.TestDevice.idle
import com.solbevia.scan.ScanActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TerminalActivityTest {

    /**
     * JUnit makes a new test instance per test method, so each test gets its own BleService.
     */
    private val service = Robolectric.setupService(BleService::class.java)

    private fun build(savedAddress: String? = TestDevice.ADDRESS): ActivityController<TerminalActivity> {
        TestDevice.setUp(savedAddress)
        // Robolectric hands this binder to any bindService call for the BleService component.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, BleService::class.java), service.onBind(Intent())
        )
        return Robolectric.buildActivity(TerminalActivity::class.java)
    }

    private fun open(savedAddress: String? = TestDevice.ADDRESS) = build(savedAddress).setup().get().also { idle() }

    private fun TerminalActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun TerminalActivity.send(command: String) {
        findViewById<EditText>(R.id.commandInput).setText(command)
        findViewById<TextView>(R.id.sendButton).performClick()
    }

    @Test
    fun connectsTheSavedDevice() {
        val activity = open()
        assertEquals(app.getString(R.string.connecting), activity.text(R.id.connectionStatus))
        TestDevice.accept()
        // The status moves from connecting to connected only after TestDevice.accept.
        assertEquals(app.getString(R.string.connected), activity.text(R.id.connectionStatus))
        assertTrue(activity.text(R.id.terminalOutput).contains(app.getString(R.string.connected_message)))
    }

    @Test
    fun sendsEachCommandAndEchoesIt() {
        val activity = open()
        TestDevice.accept()
        activity.send("ATZ")
        assertEquals("ATZ", TestDevice.written())
        activity.send("010C")
        assertEquals("010C", TestDevice.written())
        activity.send("  ")
        // A blank command is not written, so the last recorded write stays "010C".
        assertEquals("010C", TestDevice.written())
        // Each sent command is echoed as "> " plus the command and a newline.
        assertTrue(activity.text(R.id.terminalOutput).endsWith("> ATZ\n> 010C\n"))
    }

    @Test
    fun showsWhatTheDeviceSends() {
        val activity = open()
        TestDevice.accept()
        TestDevice.notify("41 0C 1A F8\r>")
        assertTrue(activity.text(R.id.terminalOutput).endsWith("41 0C 1A F8\r>"))
    }

    @Test
    fun sendingWithoutALinkShowsNotConnected() {
        val activity = open()
        activity.send("ATZ")
        assertEquals(app.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast())
        // The input is kept when sending fails.
        assertEquals("ATZ", activity.text(R.id.commandInput))
    }

    @Test
    fun disconnectEndsTheLink() {
        val activity = open()
        TestDevice.accept()
        activity.findViewById<TextView>(R.id.disconnectButton).performClick()
        idle()
        assertEquals(app.getString(R.string.disconnected), activity.text(R.id.connectionStatus))
        assertTrue(shadowOf(TestDevice.gatt).isClosed)
        // After disconnect the GATT is closed and sendCommand reports failure.
        assertFalse(service.sendCommand("ATZ"))
    }

    @Test
    fun withoutASavedDeviceOpensTheScanner() {
        val activity = open(savedAddress = null)
        assertEquals(app.getString(R.string.no_saved_device), ShadowToast.getTextOfLatestToast())
        assertEquals(ScanActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // With no saved address the activity shows a toast, opens the scanner and finishes itself.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun reportsABadAddress() {
        val activity = open(savedAddress = "not an address")
        assertTrue(activity.text(R.id.terminalOutput).contains(app.getString(R.string.invalid_device_address)))
    }

    @Test
    fun stoppingBeforeTheServiceArrivesUnbinds() {
        // Stops before idle, so the activity is stopped before the service connection is
        // delivered; afterwards no bound connection may remain.
        build().create().start().stop()
        idle()
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())
    }
}
