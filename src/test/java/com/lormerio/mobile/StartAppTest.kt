/*
 * Launches the activity in native graphics mode so that the decor view can be drawn to a bitmap
 * and saved as a PNG. It then checks that the welcome screen leads on to the add-list screen. A
 * key store provider is installed before each test.
 */
package com.lormerio.mobile

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import com.lormerio.stubs.AndroidKeyStoreStandIn
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start: Robolectric launches LormeRioApplication and MainActivity, the welcome screen shows,
 * and a picture of it is written to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun installKeyStore() = AndroidKeyStoreStandIn.install()

    @Test
    fun startsOnTheWelcomeScreenAndLeadsOnToAddingAList() {
        assertTrue(compose.activity.application is LormeRioApplication)
        compose.onNodeWithContentDescription("NexIPTV").assertExists()
        compose.onNodeWithText("Bienvenido a LormeRio").assertExists()
        val view = compose.activity.window.decorView
        // An ARGB_8888 bitmap sized to the decor view; PNG is lossless, so the quality value of
        // 100 is ignored.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The relative path resolves against the test's working directory.
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        compose.onNodeWithText("Continuar sin cuenta").performClick()
        compose.onNodeWithText("Añade tu primera lista").assertExists()
    }
}
