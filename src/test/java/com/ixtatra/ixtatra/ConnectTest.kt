/*
 * Drives finding and using the meter over Bluetooth under Robolectric. Each test installs a Meter
 * from stubs with its reading and starts a form. Each then uses waitFor or sleep and idle, so that
 * the connect thread and the callbacks it posts to the main looper get to run. The tests cover the
 * device form's countdown and first reading, the connect form opening FormConnectHome, a search
 * that ends after its form closed, no bonded meter, the location permission round trip, a minute
 * without readings and a reading shown with the default listener.
 */
package com.ixtatra.ixtatra

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import stubs.Meter
import java.time.Duration

class ConnectTest : AppTest() {
    /**
     * The status names the XP4000 only after the connect thread has reported the device found.
     */
    private fun connectedDeviceForm(): FormConnectDevice {
        grant()
        Meter(1f).install()
        val form = start<FormConnectDevice>()
        assertTrue(waitFor { form.findViewById<TextView>(R.id.connect_via_bluetooth).text.contains("XP4000") })
        return form
    }

    @Test
    fun deviceFormShowsTheMeterThenReadyAfterItsFirstReading() {
        grant()
        val meter = Meter(3.25f).install()
        val form = start<FormConnectDevice>()
        val status = form.findViewById<TextView>(R.id.connect_via_bluetooth)
        assertTrue(waitFor { status.text.contains("XP4000") })
        assertEquals(R.drawable.xp4000, shadowOf(form.findViewById<ImageView>(R.id.device).drawable).createdFromResId)
        val countdown = form.findViewById<TextView>(R.id.connect_countdown)
        assertTrue(countdown.text.startsWith(form.getString(R.string.getting_started)))

        app.sendScan(true, true)
        assertTrue(waitFor { countdown.text == form.getString(R.string.ready_to_work) })
        // The meter records what was written, and a new measure goes out as "SCAN 1".
        assertEquals("SCAN 1", meter.commands[0])
    }

    @Test
    fun aFirstReadingWhileAnotherFormIsInFrontStopsTheCountdown() {
        val form = connectedDeviceForm()
        start<FormMeasurements>()
        app.sendScan(true, true)
        assertTrue(waitFor { app.getMeasurementsList().isNotEmpty() })
        // The countdown is moved to 59, and then both real time and looper time are advanced.
        // Because the reading stopped the countdown, no form is opened.
        form.countdown = 59
        Thread.sleep(1200)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertNull(nextForm(form))
    }

    @Test
    fun connectFormOpensHomeWhenTheMeterIsFound() {
        grant()
        Meter(1f).install()
        val welcome = start<FormConnectWelcome>()
        click(welcome, R.id.bluetooth)
        val connect = opened(welcome)
        assertTrue(connect is FormConnectConnect)
        // The found callback is posted to the main looper, so the next form appears only after
        // waitFor idles it.
        assertTrue(waitFor { shadowOf(connect).peekNextStartedActivity() != null })
        assertEquals("FormConnectHome", nextForm(connect))
        assertTrue(app.isConnected())
    }

    @Test
    fun aMeterFoundAfterTheConnectFormClosedOpensNothing() {
        grant()
        Meter(1f).install()
        val socket = shadowOf(BluetoothAdapter.getDefaultAdapter().bondedDevices.first()
            .createRfcommSocketToServiceRecord(Bluetooth.SERIAL_PORT_UUID))
        // blockConnect holds the socket's connect, so the search is still running when the form
        // finishes.
        socket.blockConnect()
        val connect = start<FormConnectConnect>()
        connect.finish()
        socket.unblockConnect()
        assertTrue(waitFor { app.isConnected() })
        idle()
        // The meter ends up connected, yet the finished form starts no other form.
        assertNull(nextForm(connect))
    }

    @Test
    fun withNoBondedMeterNothingIsFound() {
        grant()
        val connect = start<FormConnectConnect>()
        // With no bonded XP4000 the search reports not found without connecting, and the sleep and
        // idle let that callback run.
        Thread.sleep(500)
        idle()
        assertNull(nextForm(connect))
        assertFalse(app.isConnected())
        connect.findViewById<View>(R.id.menu_square).performClick()
        assertTrue(connect.isFinishing)
    }

    @Test
    fun withoutLocationPermissionTheSearchAsksForItAndGoesOnOnceGranted() {
        // Only BLUETOOTH_CONNECT is granted, so start finds fine location missing and asks for
        // permission instead of searching.
        grant(Manifest.permission.BLUETOOTH_CONNECT)
        Meter(1f).install()
        val welcome = start<FormConnectWelcome>()
        click(welcome, R.id.bluetooth)
        val connect = opened(welcome)
        val request = shadowOf(connect).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        // This takes the activity recorded for the permission request, so the nextForm below sees
        // only the form opened after connecting.
        shadowOf(connect).nextStartedActivity // the system's permission request
        Thread.sleep(300)
        idle()
        assertFalse(app.isConnected())

        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // All-granted results under the request's own code make completePermission start the
        // waiting search again.
        connect.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        assertTrue(waitFor { shadowOf(connect).peekNextStartedActivity() != null })
        assertEquals("FormConnectHome", nextForm(connect))
    }

    @Test
    fun deviceFormWithNoReadingForAMinuteSaysSoAndCloses() {
        val form = connectedDeviceForm()
        // Connecting again, to a meter switched off and on, leaves one countdown running, so the
        // form closes once.
        val countdown = form.findViewById<TextView>(R.id.connect_countdown)
        // The text is cleared so that the waitFor below sees only text written after the second
        // connect.
        countdown.text = ""
        ShadowBluetoothDevice.reset()
        Meter(1f).install()
        app.connect()
        assertTrue(waitFor { countdown.text.endsWith("00:00") })
        form.countdown = 59
        assertTrue(waitFor { countdown.text == form.getString(R.string.something_wrong) })
        Thread.sleep(1200)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(form.getString(R.string.something_wrong), countdown.text)
        assertEquals("FormConnectHome", nextForm(form))
        assertNull(nextForm(form))
    }

    @Test
    fun aReadingWithTheDefaultListenerIsShownInAnAlert() {
        grant()
        // The meter gives distance 2.5 and angles 10 and -3, and the alert shows the distance to
        // three decimals as "2.500".
        Meter(2.5f, 10f, -3f).install()
        start<FormConnectHome>()
        app.connect()
        assertTrue(waitFor { app.isConnected() })
        app.sendScan(true, false)
        assertTrue(waitFor { dialog()?.findViewById<TextView>(R.id.alert_title)?.text?.startsWith("Distance: 2.500") == true })
    }
}
