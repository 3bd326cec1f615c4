/*
 * Screen that starts a device connection, or reuses one that exists, and shows how it is going.
 * onCreate shows the stored device at once if the application is already connected, and otherwise
 * calls connect. The connect listener it registers updates the text, image and button, then starts
 * a one-second Timer that counts up on a background thread until the first result arrives or sixty
 * ticks pass. The fromWorkForm flag, read from the intent, decides whether closing returns to the
 * caller or opens home, and countdown and countdownTimer carry over between successive connects.
 */
package com.ixtatra.ixtatra

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

class FormConnectDevice : FormControl(true, false) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_connect_device)
        val application = getApplication() as IxtatraApplication
        application.setStandardMeasureListener()

        // Defaults to false, so a screen started without the extra closes to home.
        fromWorkForm = intent.getBooleanExtra("FROM_WORK_FORM", false)

        var connectViaBluetooth: TextView = findViewById(R.id.connect_via_bluetooth)
        var deviceImage: ImageView = findViewById(R.id.device)
        var closeButton: TextView = findViewById(R.id.form_title_status)
        var connectCountdown: TextView = findViewById(R.id.connect_countdown)
        // The close button, the timeout path and the scan-again button all use this one listener,
        // so each of them leaves the screen the same way.
        val closeListener = object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (fromWorkForm) {
                    finish()
                } else {
                    OpenForms.openHome(this@FormConnectDevice)
                }
            }
        }
        closeButton.setOnClickListener(closeListener)


        // Runs on each successful connection, so the countdown restarts from zero for every
        // connect, and the previous connection's timer stops.
        application.setDeviceConnectListener { deviceName: String, resourceID: Int ->
            var successfullyConnectedString = getString(R.string.successfully_connected_to_device)
            connectViaBluetooth.text = successfullyConnectedString + " " + deviceName
            deviceImage.setImageResource(resourceID)
            closeButton.setText(R.string.ok)
            closeButton.visibility = View.VISIBLE

            connectCountdown.visibility = View.VISIBLE
            var startTimeText = getString(R.string.getting_started)
            var startTimeLocal = "$startTimeText: 00:00"
            connectCountdown.text = startTimeLocal
            // Cancelling the previous timer before replacing it leaves only one counting task per
            // screen.
            countdownTimer?.cancel()
            var timer = Timer()
            countdownTimer = timer
            countdown = 0
            timer.schedule(object : TimerTask(){
                override fun run() {
                    // The task runs on the Timer's own thread; once the activity is finishing or
                    // destroyed, it cancels itself instead of touching views.
                    if (isFinishing || isDestroyed) {
                        timer.cancel()
                        return
                    }
                    countdown++
                    if (countdown >= 60) {
                        Handler(Looper.getMainLooper()).postDelayed({
                            runOnUiThread {
                                closeListener.onClick(null)
                            }
                        }, 2000)
                        connectCountdown.post {
                            connectCountdown.text = getString(R.string.something_wrong)
                        }
                        timer.cancel()
                        return
                    }
                    // Formats the count as minutes and seconds, for example countdown 7 gives ":
                    // 00:07"; the cutoff at 60 keeps minutes at 00.
                    startTimeLocal = "$startTimeText${String.format(Locale.getDefault(),": %02d:%02d", countdown / 60, countdown%60)}"
                    // The text is set only while the application's current activity is this screen
                    // class, and it is set on that activity's UI thread.
                    if (application.getCurrentActivity() is FormConnectDevice) {
                        (application.getCurrentActivity() as FormConnectDevice).runOnUiThread {
                            connectCountdown.text = startTimeLocal
                        }
                    }
                }
            },1000L, 1000L)

            // The listener clears itself so it fires once per connect, and it stops the countdown
            // before the screen either finishes or shows the ready text.
            application.setOnFirstResultListener {
                application.setOnFirstResultListener(null)
                timer.cancel()
                if (application.getCurrentActivity() is FormConnectDevice) {
                    if (fromWorkForm) {
                        finish()
                    } else {
                        (application.getCurrentActivity() as FormConnectDevice).runOnUiThread {
                            connectCountdown.text = getString(R.string.ready_to_work)
                        }
                    }
                }
            }
        }

        // Already connected: show the stored device and offer a new scan, which puts closeListener
        // back on the button and calls connect, whose listener then updates the screen.
        if (application.isConnected()) {
            var successfullyConnectedString = getString(R.string.successfully_connected_to_device)
            connectViaBluetooth.text = successfullyConnectedString + " " + application.getDeviceName()
            deviceImage.setImageResource(application.getDeviceResourceID())
            closeButton.setText(R.string.scan_again)
            closeButton.visibility = View.VISIBLE
            closeButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    closeButton.visibility = View.VISIBLE
                    closeButton.setOnClickListener(closeListener)
                    application.connect()
                }
            })
        } else {
            // Not connected: connect right away; the OK button lets the user leave before a device
            // answers.
            closeButton.setText(R.string.ok)
            closeButton.visibility = View.VISIBLE
            application.connect()
        }
    }

    var fromWorkForm = false
    /**
     * Seconds since the latest connect, increased on the Timer thread and reset to zero on each
     * connect.
     */
    var countdown = 0
    private var countdownTimer: Timer? = null

    /**
     * Back always opens home, even when fromWorkForm is set.
     */
    override fun onBack() {
        OpenForms.openHome(this)
    }

}
