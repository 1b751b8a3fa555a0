package com.example.sudoku.host

import android.os.Looper
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import com.example.sudoku.MainActivity
import kotlinx.coroutines.Dispatchers
import org.jetbrains.skia.EncodedImageFormat
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.system.exitProcess

/**
 * The launcher: starts the leaderboard server stand-in, hosts MainActivity under Robolectric and
 * writes its first screen to the PNG named by args[0] (default target/screens/first-screen.png).
 */
object ScreenshotLauncher {
    @JvmStatic
    fun main(args: Array<String>) {
        args.firstOrNull()?.let { System.setProperty("sudoku.png", it) }
        val server = LeaderboardServer.start()
        val result = JUnitCore.runClasses(RenderFirstScreen::class.java)
        server.stop()
        result.failures.forEach { System.err.println(it.testHeader + ": " + it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

/** Not a regular test (Surefire's patterns skip the name): run by [ScreenshotLauncher]. */
@RunWith(RobolectricTestRunner::class)
class RenderFirstScreen {
    @Test
    fun render() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val content = checkNotNull(activity.composeContent) { "setContent was not called" }
        // The guest session comes back from another thread; the main looper hands it to the state.
        val deadline = System.currentTimeMillis() + 10_000
        while (activity.viewModel.state.value.authenticating && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        val scene = ImageComposeScene(width = 480, height = 900, density = Density(1.5f), coroutineContext = Dispatchers.Unconfined) { content() }
        try {
            val png = checkNotNull(scene.render().encodeToData(EncodedImageFormat.PNG)) { "PNG encoding failed" }
            val out = File(System.getProperty("sudoku.png", "target/screens/first-screen.png")).absoluteFile
            out.parentFile.mkdirs()
            out.writeBytes(png.bytes)
            println("first screen written to $out")
        } finally {
            scene.close()
        }
    }
}
