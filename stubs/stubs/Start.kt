/*
 * Stand-in for the phone that starts the app: Robolectric is the host. It puts the other stand-ins
 * in place (the camera answers the photo requests of the forms it starts), keeps the app's files
 * in target/start-data between runs, starts the launcher activity that the manifest names (with
 * the manifest's application) and follows the forms it opens, optionally taps views
 * (-Dtap=<view id>,...), then prints the visible texts of the screen and writes a PNG of it to
 * target/start.png. Run it with the README's start command.
 */
package stubs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowPdfDocument::class, ShadowImagesMedia::class])
class Start {
    private val data = File("target/start-data")

    @Test
    fun start() {
        val application = RuntimeEnvironment.getApplication()
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        Meter(3.25f).install()
        MediaStoreProvider.install()
        val server = ReportServer(File("target/reports.txt")).useAsProxy()
        data.mkdirs()
        data.copyRecursively(application.filesDir, overwrite = true)

        val launcher = application.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(application.packageName), 0)[0].activityInfo
        var screen = follow(Intent().setClassName(application, launcher.name))
        // -Dtap=<view id>[,<view id>...] taps those views in turn, as the user would, following what each opens.
        for (name in System.getProperty("tap", "").split(',').filter { it.isNotBlank() }) {
            val view = screen.findViewById<View>(application.resources.getIdentifier(name.trim(), "id", application.packageName))
            (view.findViewById<View>(com.ixtatra.ixtatra.R.id.picture) ?: view).performClick()
            next(screen)?.let { screen = follow(it) }
        }
        screen.onWindowFocusChanged(true)
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()

        val window = screen.window.decorView
        println("Screen: " + screen.javaClass.simpleName)
        texts(window).forEach { println("  $it") }
        val picture = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(picture))
        File("target/start.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: target/start.png")

        application.filesDir.copyRecursively(data, overwrite = true)
        server.stop()
    }

    private fun follow(first: Intent): Activity {
        var intent: Intent? = first
        var screen: Activity? = null
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val form = Class.forName(intent.component!!.className) as Class<Activity>
            screen = Robolectric.buildActivity(form, intent).setup().get()
            Camera.takePicture(screen)
            intent = next(screen)
        }
        return screen!!
    }

    /** The next form that the screen opened; requests to other apps are left out. */
    private fun next(screen: Activity): Intent? =
        generateSequence { shadowOf(screen).nextStartedActivity }.firstOrNull { it.component != null }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
