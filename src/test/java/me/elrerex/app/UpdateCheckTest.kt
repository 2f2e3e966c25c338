/*
 * Runs the start-up update check against a local HttpServer that serves the feed file from
 * stubs/update-feed, with one piece of text replaced per test. The feed URL reaches UpdateManager
 * through the FEED_URL_PROPERTY system property. After each test, stopFeed shuts the server down
 * and puts back the value read when the test instance was created. startAndCheck launches
 * MainActivity and waits for UpdateManager's result log line, so each test's assertions run after
 * the check has ended.
 */
package me.elrerex.app

import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import me.elrerex.app.core.LogCollector
import me.elrerex.app.core.updater.UpdateManager
import me.elrerex.app.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress

/**
 * The update check on start, against the feed of stubs/update-feed served on this machine. The
 * composition's coroutines resume on the main thread, as on a phone.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class UpdateCheckTest {
    /**
     * With StandardTestDispatcher, the composition's coroutines are queued rather than run at
     * once. The rule is empty because ActivityScenario launches the activity.
     */
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())
    /**
     * Read when each test instance is built, before serveFeed changes the property. A test that
     * serves nothing therefore checks against this URL.
     */
    private val unreachable = System.getProperty(UpdateManager.FEED_URL_PROPERTY)
    private var server: HttpServer? = null

    @After
    fun stopFeed() {
        server?.stop(0)
        System.setProperty(UpdateManager.FEED_URL_PROPERTY, unreachable)
    }

    private fun serveFeed(from: String, to: String) {
        val feed = File("stubs/update-feed/update.json").readText().replace(from, to).toByteArray()
        // Port 0 lets the system choose a free port, which is read back below to build the URL.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/update.json") { exchange ->
                exchange.sendResponseHeaders(200, feed.size.toLong())
                exchange.responseBody.use { it.write(feed) }
            }
            start()
        }
        System.setProperty(UpdateManager.FEED_URL_PROPERTY, "http://127.0.0.1:${server!!.address.port}/update.json")
    }

    private fun startAndCheck() {
        LogCollector.clear()
        ActivityScenario.launch(MainActivity::class.java)
        // A log line from the first "Kiểm tra cập nhật:" message onward does not count, so the
        // wait ends only on the check's result line. LogCollector is cleared beforehand so an
        // earlier test's line cannot end the wait.
        compose.waitUntil(20_000) { LogCollector.getLogs().any { it.contains("[UpdateManager]") && !it.contains("Kiểm tra cập nhật:") } }
        compose.waitForIdle()
    }

    @Test
    fun newerFeedShowsDialogWhoseButtonOpensDownload() {
        serveFeed("", "")
        startAndCheck()
        compose.waitUntilAtLeastOneExists(hasText("Có bản cập nhật 3.3.0"), 20_000)
        compose.onNodeWithText("• Mở ứng dụng nhân bản nhanh hơn").assertExists()
        compose.onNodeWithText("Tải về").performClick()
        // Activities started during start-up are skipped until the first ACTION_VIEW. If there is
        // none, the sequence ends at null and first throws.
        val view = generateSequence { shadowOf(Phone.app).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        assertEquals("https://elrerex.me/second-soul/second-soul-3.3.0.apk", view.dataString)
        compose.onNodeWithText("Để sau").performClick()
        compose.onNodeWithText("Có bản cập nhật 3.3.0").assertDoesNotExist()
    }

    @Test
    fun feedAtInstalledVersionShowsNone() {
        // The feed's versionCode is lowered to match the installed version, which must not count
        // as an update.
        serveFeed("\"versionCode\": 330", "\"versionCode\": 325")
        startAndCheck()
        compose.onNodeWithText("Có bản cập nhật", substring = true).assertDoesNotExist()
    }

    @Test
    fun feedOfAnotherPackageIsNoUpdate() {
        serveFeed("\"me.elrerex.app\"", "\"me.elrerex.other\"")
        // A feed for another package yields a successful result holding null rather than a
        // failure.
        assertNull(runBlocking { UpdateManager(Phone.app).checkForUpdates() }.getOrThrow())
    }

    @Test
    fun unreachableFeedShowsNoneAndLogsFailure() {
        // No feed is served, so the check runs against the property's original value and must fail
        // with a connection error.
        startAndCheck()
        compose.onNodeWithText("Có bản cập nhật", substring = true).assertDoesNotExist()
        assertTrue(LogCollector.getLogs().any { it.contains("❌ Lỗi kiểm tra cập nhật: ConnectException") })
    }
}
