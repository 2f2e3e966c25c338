package me.elrerex.app

import android.content.pm.ApplicationInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import kotlinx.coroutines.test.StandardTestDispatcher
import me.elrerex.app.core.LogCollector
import me.elrerex.app.core.updater.UpdateManager
import me.elrerex.app.ui.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/**
 * Starts the app on the phone that Robolectric plays (not a test): installs the apps of
 * stubs/host/apps.txt, serves stubs/update-feed with python3's http.server, starts
 * ElreRexApplication and MainActivity as the launcher does, waits for the update check and the app
 * list, writes the screen to target/screenshots/start.png and prints the screen's texts and the
 * app's log. The composition's coroutines resume on the main thread, and the screen is a phone's
 * (411 × 891 dp), on which every row of apps.txt shows.
 *
 *     mvn -q test -Dtest=StartOnHost -Dsurefire.failIfNoSpecifiedTests=false
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartOnHost {
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun start() {
        val labels = File("stubs/host/apps.txt").readLines().filter { it.isNotBlank() && !it.startsWith("#") }.map { line ->
            val words = line.trim().split(" ")
            val flags = when (words.last()) {
                "system" -> ApplicationInfo.FLAG_SYSTEM
                "updated-system" -> ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP
                else -> 0
            }
            Phone.install(words.first(), words.subList(1, words.size - 1).joinToString(" "), flags).name
        }

        val feed = ProcessBuilder("python3", "-u", "-m", "http.server", "0", "--bind", "127.0.0.1", "--directory", "stubs/update-feed")
            .redirectErrorStream(true).start()
        try {
            val port = Regex("port (\\d+)").find(feed.inputStream.bufferedReader().readLine())!!.groupValues[1]
            System.setProperty(UpdateManager.FEED_URL_PROPERTY, "http://127.0.0.1:$port/update.json")

            ActivityScenario.launch(MainActivity::class.java)
            // The list has loaded once an installed app shows as a row; a newer version's dialog shows once the check ends.
            compose.waitUntil(10_000) {
                val check = LogCollector.getLogs().lastOrNull { it.contains("[UpdateManager]") && !it.contains("Kiểm tra cập nhật:") }
                check != null && (!check.contains("Có bản mới") || shown("Có bản cập nhật")) && labels.any(::shown)
            }
            compose.waitForIdle()

            val screen = InstrumentationRegistry.getInstrumentation().uiAutomation.takeScreenshot()
            val image = BufferedImage(screen.width, screen.height, BufferedImage.TYPE_INT_ARGB)
            for (y in 0 until screen.height) for (x in 0 until screen.width) image.setRGB(x, y, screen.getPixel(x, y))
            val png = File(System.getProperty("screenshot.dir", "target/screenshots"), "start.png")
            png.parentFile.mkdirs()
            ImageIO.write(image, "png", png)

            println("=== Screen ($png)")
            compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
                .forEach { node -> println(node.config[SemanticsProperties.Text].joinToString(" ")) }
            println("=== LogCollector")
            LogCollector.getLogs().forEach(::println)
        } finally {
            feed.destroy()
        }
    }
}
