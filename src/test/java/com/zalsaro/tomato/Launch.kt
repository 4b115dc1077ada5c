/*
 * Runs the app headless. It gets the launch intent from the package manager and can add a cmd
 * extra. Each second it advances the real clock, the main looper and the Compose clock together.
 * It then collects every text in the semantics tree depth-first and draws the decor view into a
 * PNG.
 */
package com.zalsaro.tomato

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Not a test: the README's start. `mvn -q test -Dtest=Launch [-Dcmd=start] [-Dsecs=5]` launches
 * MainActivity through the manifest's launcher intent, lets the looper and clock run, prints the
 * screen's texts and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // The !! fails the run if the manifest declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // A blank or absent cmd property adds no extra, so -Dcmd= behaves the same as leaving it
        // out.
        System.getProperty("cmd")?.takeIf { it.isNotBlank() }?.let { launch.putExtra("cmd", it) }
        // The start comes from the application context rather than an activity, hence the new-task
        // flag.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val scenario = ActivityScenario.launch<MainActivity>(launch)
        // A missing or non-numeric secs value falls back to 3 passes of one second each.
        val secs = System.getProperty("secs")?.toLongOrNull() ?: 3L
        for (i in 0 until secs) {
            // Three clocks are moved: the sleep for wall-clock readings, idleFor for the looper's
            // delayed messages, and advanceTimeBy for Compose.
            Thread.sleep(1000)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            rule.mainClock.advanceTimeBy(1000) // the screen's tick loops delay on the Compose clock
            rule.waitForIdle()
        }
        val texts = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            n.children.forEach(::walk)
        }
        // The unmerged tree lists each child's text separately instead of merged into its parent.
        walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("TEXTS: " + texts.joinToString(" | "))
        scenario.onActivity { a ->
            val view = a.window.decorView
            // The bitmap takes the laid-out decor view's size. NATIVE graphics mode makes draw
            // produce real pixels.
            val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bmp))
            // A relative path, so the file lands under the working directory's target folder.
            val out = File("target/screen.png")
            out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("SCREENSHOT: ${out.absolutePath} ${bmp.width}x${bmp.height}")
        }
    }
}
