package me.elrerex.app

import android.content.pm.ApplicationInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import me.elrerex.app.core.LogCollector
import me.elrerex.app.core.updater.UpdateManager
import me.elrerex.app.ui.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/**
 * Starts the app on the phone that Robolectric plays (not a test): installs the apps of
 * stubs/host/apps.txt, serves stubs/update-feed with python3's http.server, starts
 * ElreRexApplication and MainActivity as the launcher does, writes the screen to
 * target/screenshots/start.png and prints the screen's texts and the app's log.
 *
 *     mvn -q test -Dtest=StartOnHost -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartOnHost {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        File("stubs/host/apps.txt").readLines().filter { it.isNotBlank() && !it.startsWith("#") }.forEach { line ->
            val words = line.trim().split(" ")
            val flags = when (words.last()) {
                "system" -> ApplicationInfo.FLAG_SYSTEM
                "updated-system" -> ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP
                else -> 0
            }
            Phone.install(words.first(), words.subList(1, words.size - 1).joinToString(" "), flags)
        }

        val feed = ProcessBuilder("python3", "-u", "-m", "http.server", "0", "--bind", "127.0.0.1", "--directory", "stubs/update-feed")
            .redirectErrorStream(true).start()
        try {
            val port = Regex("port (\\d+)").find(feed.inputStream.bufferedReader().readLine())!!.groupValues[1]
            System.setProperty(UpdateManager.FEED_URL_PROPERTY, "http://127.0.0.1:$port/update.json")

            ActivityScenario.launch(MainActivity::class.java)
            compose.waitUntil(10_000) { LogCollector.getLogs().any { it.contains("[UpdateManager]") && !it.contains("Kiểm tra cập nhật:") } }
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
