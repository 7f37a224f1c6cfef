// The start command's launcher, not app code: it does what the phone does when the app's icon is tapped.
// Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
// It starts the stand-ins (Host), launches MainActivity under Robolectric, lets the splash pass, prints the
// text the screen shows and writes a screenshot to target/start-screen.png.
package com.jallevan.stubs

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.jallevan.app.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    private fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)) + children.flatMap { it.texts() }

    @Test fun start() {
        Host.start(ApplicationProvider.getApplicationContext())
        try {
            ActivityScenario.launch(MainActivity::class.java).use {
                compose.mainClock.advanceTimeBy(1500)
                compose.waitForIdle()
                val root = compose.onRoot(useUnmergedTree = true)
                println("== The screen shows:")
                root.fetchSemanticsNode().texts().filter { it.isNotBlank() }.forEach { println("  $it") }
                val png = File("target/start-screen.png")
                png.outputStream().use { root.captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("== Screenshot: ${png.absolutePath}")
            }
        } finally {
            Host.stop()
        }
    }
}
