/*
 * Runs the real app against a live server without asserting anything, and saves what the screen
 * shows at the end.
 */
package com.example.rezervmasa

import android.app.Application
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ApplicationProvider
import com.example.rezervmasa.data.SessionStore
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The launcher (left out of the default test run): Robolectric stands in for the phone. Points the
 * app's server address at -Dserver (default: the stand-in server on this machine), starts
 * MainActivity, lets it run a few seconds and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun run() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The address is written before the activity starts, so the first screen already uses it.
        // With no stored token, the sign-in screen is what gets captured.
        SessionStore(app).setBaseUrl(System.getProperty("server") ?: "http://127.0.0.1:8080/api")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // 30 × 100 ms: the Compose clock and real time both advance about 3 s, so frames render
        // and network threads have time to answer.
        repeat(30) {
            rule.mainClock.advanceTimeBy(100)
            Thread.sleep(100)
        }
        // Capturing pixels needs the NATIVE graphics mode set on the class.
        val shot = rule.onRoot().captureToImage().asAndroidBitmap()
        // The path is relative to the working directory, and the target folder must already exist.
        File("target/screenshot.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
