package com.zalvato.threeendapp

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.util.Properties
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.plugins.PackagePropertiesLoader

/**
 * Starts the app with Robolectric as the host, as Android would: the host's part (the device's
 * AndroidKeyStore and the API stand-in), then the application class that the manifest names, then
 * the launcher activity; it runs the main looper, follows the activities the app starts itself and
 * prints the visible texts of the screen it reached (or the error that stopped it), with a PNG of
 * that screen under target/.
 */
object ThreeEndStart {
    @JvmStatic
    fun main(args: Array<String>) {
        ThreeEndTestHost.prepare()
        val result = JUnitCore().run(Screen::class.java)
        result.failures.forEach { failure ->
            println("stopped: ${failure.exception}")
            generateSequence(failure.exception.cause) { it.cause }.forEach { println("  caused by: $it") }
        }
        // The outcome, a screen or the error that stopped the app, has been printed either way.
        System.exit(0)
    }

    /** Robolectric's runner without the tests' plain-Application setting: the manifest's application is created. */
    class Host(testClass: Class<*>) : RobolectricTestRunner(
        testClass,
        defaultInjector().bind(PackagePropertiesLoader::class.java, object : PackagePropertiesLoader() {
            override fun getConfigProperties(packageName: String): Properties? =
                super.getConfigProperties(packageName)?.let { Properties().apply { putAll(it); remove("application") } }
        }).build(),
    )

    @RunWith(Host::class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    class Screen {
        @Test
        fun start() {
            val app = RuntimeEnvironment.getApplication()
            var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
            var activity: Activity? = null
            var screens = 0
            while (intent != null && screens++ < MAX_SCREENS) {
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(intent.component!!.className) as Class<out Activity>
                activity = Robolectric.buildActivity(type, intent).setup().get()
                intent = settle(app)
            }
            show(activity!!)
        }

        /** Runs the main looper while the app's workers post back, until it starts an activity or goes quiet. */
        private fun settle(app: Application): Intent? {
            repeat(SETTLE_STEPS) {
                shadowOf(Looper.getMainLooper()).idle()
                shadowOf(app).nextStartedActivity?.let { return it }
                Thread.sleep(100)
            }
            return null
        }

        private fun show(activity: Activity) {
            val root = activity.window.decorView
            println("screen: ${activity.javaClass.name}")
            texts(root).forEach { println("  $it") }
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val png = File(System.getProperty("threeend.start.png", "target/threeend-start.png"))
            png.parentFile?.mkdirs()
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("picture: ${png.absolutePath}")
        }

        private fun texts(view: View): List<String> = when {
            !view.isShown -> emptyList()
            view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
    }

    private const val MAX_SCREENS = 8
    private const val SETTLE_STEPS = 50
}
