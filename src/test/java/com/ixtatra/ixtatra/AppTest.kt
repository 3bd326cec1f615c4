package com.ixtatra.ixtatra

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ListView
import androidx.core.content.FileProvider
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubs.ShadowImagesMedia
import stubs.ShadowPdfDocument

/**
 * Runs the app under Robolectric with the stand-ins of stubs/, as the start does.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowPdfDocument::class, ShadowImagesMedia::class])
abstract class AppTest {
    val app: IxtatraApplication get() = RuntimeEnvironment.getApplication() as IxtatraApplication

    @Before
    fun resetSettings() {
        // The Settings enum lives as long as Robolectric's class loader, across tests.
        val value = Settings::class.java.getDeclaredField("value").apply { isAccessible = true }
        value.set(Settings.UNIT, "meters")
        value.set(Settings.ALREADY_READ_MENU, "0")
        Settings::class.java.getDeclaredField("read").apply { isAccessible = true }.set(null, false)
        // So does FileProvider's cache of folders, which would point at an earlier test's files.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    fun grant(vararg permissions: String = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        shadowOf(app).grantPermissions(*permissions)
    }

    inline fun <reified T : Activity> start(intent: Intent = Intent(RuntimeEnvironment.getApplication(), T::class.java)): T =
        Robolectric.buildActivity(T::class.java, intent).setup().get()

    /** The form that the given one opened, started as the system would. */
    fun opened(activity: Activity): Activity {
        val intent = shadowOf(activity).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
    }

    fun nextForm(activity: Activity): String? = shadowOf(activity).nextStartedActivity?.component?.shortClassName?.removePrefix(".")

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets background threads (Bluetooth, timers, HTTP) run until the condition holds. */
    fun waitFor(seconds: Int = 5, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            idle()
            if (condition()) return true
            Thread.sleep(50)
        }
        return false
    }

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()

    /** A CustomImage hands its clicks to its picture. */
    fun click(activity: Activity, id: Int): Boolean {
        val view = activity.findViewById<View>(id)
        return (view.findViewById<View>(R.id.picture) ?: view).performClick()
    }

    fun Dialog.click(id: Int) = findViewById<View>(id).performClick()

    fun rows(activity: Activity, list: Int): List<View> {
        val view = activity.findViewById<ListView>(list)
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 480, 2000)
        return (0 until view.childCount).map { view.getChildAt(it) }
    }
}
