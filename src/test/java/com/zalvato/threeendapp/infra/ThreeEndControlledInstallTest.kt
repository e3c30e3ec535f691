/*
 * Checks that the Application class declared in the packaged manifest refuses to start under
 * Robolectric. The test runtime runs with a plain Application, so manifestApplication parses the
 * packaged AndroidManifest.xml to find the declared class name. The test then loads that class,
 * instantiates it through Instrumentation and calls onCreate directly, expecting an
 * IllegalStateException with a fixed message.
 */
package com.zalvato.threeendapp.infra

import android.app.Instrumentation
import com.zalvato.threeendapp.ThreeEndTestHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.xmlpull.v1.XmlPullParser

@RunWith(RobolectricTestRunner::class)
class ThreeEndControlledInstallTest {
    @Before
    fun host() = ThreeEndTestHost.prepare()

    /** The controlled-install check stays in force: the application the manifest names refuses to start. */
    @Test
    fun manifestApplicationRefusesTheStart() {
        val context = RuntimeEnvironment.getApplication()
        // Instrumentation.newApplication creates the instance and attaches the base context, so
        // the object has a working Context before onCreate runs.
        val app = Instrumentation.newApplication(context.classLoader.loadClass(manifestApplication()), context.baseContext)
        val refusal = assertThrows(IllegalStateException::class.java) { app.onCreate() }
        assertEquals("controlled_build_requires_clean_install", refusal.message)
    }

    /** The tests run with a plain Application, so the packaged manifest is read for the app's own class. */
    private fun manifestApplication(): String {
        val context = RuntimeEnvironment.getApplication()
        val manifest = context.assets.openXmlResourceParser("AndroidManifest.xml")
        // Pull events are read until the first application start tag; if the document ends without
        // one, control falls through to error.
        while (manifest.next() != XmlPullParser.END_DOCUMENT) {
            if (manifest.eventType == XmlPullParser.START_TAG && manifest.name == "application") {
                val name = manifest.getAttributeValue("http://schemas.android.com/apk/res/android", "name")
                // A relative class name is resolved against the package, so ".App" in package
                // "a.b" becomes "a.b.App".
                return if (name.startsWith(".")) context.packageName + name else name
            }
        }
        error("no application in the manifest")
    }
}
