package com.ixtatra.ixtatra

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.IOException
import java.util.UUID

/**
 * Classic Bluetooth link to the XP4000 meter: an RFCOMM socket to the bonded device whose name
 * starts with XP4000. The line protocol is plain text: the app sends "SCAN 1" (a new measure) or
 * "SCAN 0" (the last one again), the meter answers with a reading line
 * "D <distance in metres> <angle X> <angle Y>".
 */
class Bluetooth {
    private var context: Context? = null
    private var socket: BluetoothSocket? = null
    private var deviceName = ""
    private var waitingForPermission = false
    private var firstReading = false
    private val received = StringBuilder()

    private var deviceFoundListener: (() -> Unit)? = null
    private var deviceNotFoundListener: (() -> Unit)? = null
    private var measureListener: ((Float, Float, Float) -> Unit)? = null
    private var onFirstResultListener: (() -> Unit)? = null

    /**
     * Searches for the meter off the main thread; without location permission it asks for it on
     * the current form and waits until completePermission reports it granted.
     */
    fun start(context: Context) {
        this.context = context
        if (Build.VERSION.SDK_INT >= 23 &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            (context as? IxtatraApplication)?.getCurrentActivity()?.let { showGrantedDialog(it) }
            waitingForPermission = true
            return
        }
        Thread { connect() }.start()
    }

    private fun connect() {
        close()
        val found = try {
            val device = BluetoothAdapter.getDefaultAdapter()?.bondedDevices
                ?.firstOrNull { it.name?.startsWith(DEVICE_PREFIX) == true }
            if (device != null) {
                val newSocket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID)
                newSocket.connect()
                deviceName = device.name
                firstReading = true
                socket = newSocket
            }
            device != null
        } catch (e: IOException) {
            e.printStackTrace()
            false
        } catch (e: SecurityException) {
            e.printStackTrace()
            false
        }
        Handler(Looper.getMainLooper()).post {
            if (found) deviceFoundListener?.invoke() else deviceNotFoundListener?.invoke()
        }
    }

    private fun close() {
        try {
            socket?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        socket = null
        received.setLength(0)
    }

    fun setDeviceFoundListener(found: () -> Unit, notFound: (() -> Unit)?) {
        deviceFoundListener = found
        deviceNotFoundListener = notFound
    }

    fun isConnected(): Boolean {
        return socket?.isConnected == true
    }

    /**
     * Answers whether the command could be written.
     */
    fun sendScan(newMeasure: Boolean): Boolean {
        val output = socket?.outputStream ?: return false
        return try {
            output.write("$SCAN_COMMAND ${if (newMeasure) 1 else 0}\n".toByteArray())
            output.flush()
            true
        } catch (e: IOException) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Reads what has arrived and passes each complete reading line to the listeners; a broken
     * link is closed.
     */
    fun readScan() {
        val input = socket?.inputStream ?: return
        try {
            while (input.available() > 0) {
                received.append(input.read().toChar())
            }
        } catch (e: IOException) {
            e.printStackTrace()
            close()
            return
        }
        var end = received.indexOf("\n")
        while (end >= 0) {
            val reading = parseReading(received.substring(0, end))
            received.delete(0, end + 1)
            if (reading != null) {
                if (firstReading) {
                    firstReading = false
                    onFirstResultListener?.invoke()
                }
                measureListener?.invoke(reading[0], reading[1], reading[2])
            }
            end = received.indexOf("\n")
        }
    }

    fun setMeasureListener(measureListener: (Float, Float, Float) -> Unit) {
        this.measureListener = measureListener
    }

    fun hasMeasureListener(): Boolean {
        return measureListener != null
    }

    fun setOnFirstResultListener(onFirstResultListener: (() -> Unit)?) {
        this.onFirstResultListener = onFirstResultListener
    }

    /**
     * A search that waits for the location permission goes on once it is granted.
     */
    fun completePermission(requestCode: Int, grantResults: IntArray) {
        if (requestCode != PERMISSION_REQUEST_CODE || grantResults.isEmpty() ||
            grantResults.any { it != PackageManager.PERMISSION_GRANTED }) return
        val waitingContext = context
        if (waitingForPermission && waitingContext != null) {
            waitingForPermission = false
            start(waitingContext)
        }
    }

    fun getDeviceName(): String {
        return deviceName
    }

    fun getDeviceDrawable(): Int {
        return R.drawable.xp4000
    }

    companion object {
        const val DEVICE_PREFIX = "XP4000"
        const val PERMISSION_REQUEST_CODE = 300
        const val SCAN_COMMAND = "SCAN"
        const val READING = "D"
        val SERIAL_PORT_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        /**
         * Distance, angle X and angle Y of a reading line, or null when the line is no reading.
         */
        private fun parseReading(line: String): FloatArray? {
            val parts = line.trim().split(Regex("\\s+"))
            if (parts.size != 4 || parts[0] != READING) return null
            val values = FloatArray(3)
            for (i in 0..2) {
                values[i] = parts[i + 1].toFloatOrNull() ?: return null
            }
            return values
        }

        fun showGrantedDialog(activity: Activity) {
            val permissions = arrayListOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            if (Build.VERSION.SDK_INT >= 31) permissions.add(Manifest.permission.BLUETOOTH_CONNECT)
            ActivityCompat.requestPermissions(activity, permissions.toTypedArray(), PERMISSION_REQUEST_CODE)
        }
    }
}
