/*
 * Stand-in for the XP4000 laser meter, a device that can't be had here. On Robolectric's Bluetooth
 * shadows it is a bonded device named XP4000 on the default adapter; it reads the app's command
 * lines from the socket's output sink and answers each scan command with a reading line made from
 * the distance and angles it was given.
 */
package stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import com.ixtatra.ixtatra.Bluetooth
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

class Meter(@Volatile var distance: Float, @Volatile var angleX: Float = 0f, @Volatile var angleY: Float = 0f) {
    /** Every command line the app sent, in order. */
    val commands: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    fun install(): Meter {
        val device: BluetoothDevice = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(device).setName(Bluetooth.DEVICE_PREFIX)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(device))
        // Robolectric hands every RFCOMM socket of the run out as one instance, the app's included.
        val socket = shadowOf(device.createRfcommSocketToServiceRecord(Bluetooth.SERIAL_PORT_UUID))
        val sink = socket.outputStreamSink
        val feeder = socket.inputStreamFeeder
        val thread = Thread {
            val lines = sink.bufferedReader()
            while (true) {
                val line = lines.readLine() ?: break
                commands.add(line)
                if (line.startsWith(Bluetooth.SCAN_COMMAND)) {
                    feeder.write("${Bluetooth.READING} $distance $angleX $angleY\n".toByteArray())
                    feeder.flush()
                }
            }
        }
        thread.isDaemon = true
        thread.start()
        return this
    }
}
