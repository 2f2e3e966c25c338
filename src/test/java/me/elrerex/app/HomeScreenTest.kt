/*
 * Robolectric UI tests start MainActivity through ActivityScenario. They check the home screen's
 * ordering, cloning, opening, deleting, pinning, refresh, diagnostics and wipe, plus the
 * profile-owner path. Before each test the same five packages are installed through Phone. start
 * then optionally adds a work profile with clones, launches the activity and waits for a known
 * row. Commands meant for the second space are pulled from the app's started-activity queue and
 * passed to Phone.forward.
 */
package me.elrerex.app

import android.app.Activity
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.ShortcutManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.test.StandardTestDispatcher
import me.elrerex.app.core.ClonedAppsRegistry
import me.elrerex.app.core.CrashStorage
import me.elrerex.app.core.ElreRexAdminReceiver
import me.elrerex.app.core.LogCollector
import me.elrerex.app.ui.LaunchBridgeActivity
import me.elrerex.app.ui.MainActivity
import me.elrerex.app.ui.ShortcutReceiverActivity
import me.elrerex.app.ui.WipeBridgeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import kotlin.concurrent.thread

/**
 * The home screen, started as Android's launcher starts MainActivity, on a screen tall enough for
 * every row. The composition's coroutines resume on the main thread, as on a phone.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h1200dp")
class HomeScreenTest {
    /**
     * createEmptyComposeRule is used because the activity sets its own content. The
     * StandardTestDispatcher queues coroutine work instead of running it at once.
     */
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * The expected launch component when the first installed user app is opened inside the work
     * profile.
     */
    private val zalo = ComponentName("com.zing.zalo", "com.zing.zalo.Main")

    /**
     * The shared log is cleared first because several tests count or search its entries.
     */
    @Before
    fun installApps() {
        LogCollector.clear()
        Phone.install("com.zing.zalo", "Zalo")
        Phone.install("org.example.notes", "Notes")
        // Three system packages with different flags; the ordering test expects the settings
        // package to be left out while the other two are listed.
        Phone.install("com.android.settings", "Settings", ApplicationInfo.FLAG_SYSTEM)
        Phone.install("com.android.chrome", "Chrome", ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)
        Phone.install("com.google.android.youtube", "YouTube", ApplicationInfo.FLAG_SYSTEM)
    }

    /**
     * Any clone names create a work profile and clone each package into it. With none, no profile
     * exists and the activation card shows.
     */
    private fun start(vararg clones: String) {
        if (clones.isNotEmpty()) Phone.addWorkProfile()
        clones.forEach { Phone.cloneInProfile(it) }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Waiting for a user app's row confirms that the first scan has finished before a test
        // acts.
        waitFor("Zalo")
    }

    /**
     * Polls the semantics tree for up to 20 000 ms.
     */
    private fun waitFor(text: String) = compose.waitUntilAtLeastOneExists(hasText(text), 20_000)

    private fun texts() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
        .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

    // The top bar's icon buttons: diagnostics, refresh, about (the only clickable nodes without text).
    private fun topBarButton(index: Int) =
        compose.onAllNodes(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text))[index]

    /**
     * Drains started activities until one carries the action. first() throws
     * NoSuchElementException when the queue runs out, which fails the test.
     */
    private fun sent(action: String) = generateSequence { shadowOf(Phone.app).nextStartedActivity }.first { it.action == action }

    @Test
    fun startListsClonedFirstThenPopularThenByName() {
        start("org.example.notes")
        compose.onNodeWithText("Second Soul").assertExists()
        val names = texts().filter { it in setOf("Zalo", "Notes", "Settings", "Chrome", "YouTube") }
        // The cloned package leads the list and the settings package is missing. That is why the
        // count below is 4 out of the 5 installed.
        assertEquals(listOf("Notes", "YouTube", "Zalo", "Chrome"), names)
        compose.onNodeWithText(Phone.app.packageName).assertDoesNotExist()
        compose.onNodeWithText("Kích hoạt Không Gian Thứ 2").assertDoesNotExist()
        compose.onNodeWithText("Tất cả ứng dụng (4)").assertExists()
        // The second tab keeps only the cloned row.
        compose.onNodeWithText("Đã nhân bản (1)").performClick()
        assertEquals(listOf("Notes"), texts().filter { it in setOf("Zalo", "Notes", "Chrome", "YouTube") })
    }

    @Test
    fun activationWhileNotReadyStartsProvisioning() {
        // With no profile, both the activation button and a row's clone button start provisioning,
        // so the log line is awaited twice.
        start()
        compose.onNodeWithText("Kích hoạt Không Gian Thứ 2").performClick()
        compose.onAllNodesWithText("+ Nhân bản")[0].performClick()
        compose.waitUntil(20_000) { LogCollector.getLogs().count { it.endsWith("Bắt đầu yêu cầu Android khởi tạo Không Gian Thứ 2...") } == 2 }
        scenario.onActivity { activity ->
            repeat(2) {
                // Each provisioning request is answered with RESULT_OK, which the activity then
                // logs.
                val request = shadowOf(activity).nextStartedActivityForResult
                assertEquals(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE, request.intent.action)
                assertEquals(ElreRexAdminReceiver.getComponentName(activity),
                    request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME, ComponentName::class.java))
                shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
            }
        }
        assertTrue(LogCollector.getLogs().any { it.endsWith("resultCode=${Activity.RESULT_OK}") })

        // Android then completes provisioning, and the admin receiver configures the new profile.
        Phone.app.sendBroadcast(Intent(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE)
            .setComponent(ElreRexAdminReceiver.getComponentName(Phone.app)))
        Phone.idle()
        assertEquals(3, Phone.host.forwardingFilters.size)
    }

    @Test
    fun cloneThatSucceedsTurnsRowToOpen() {
        Phone.addWorkProfile()
        start()
        compose.onNodeWithText("Đã nhân bản (0)").assertExists()
        // Empties the started-activity queue, so the watcher thread below sees only the clone
        // command.
        while (shadowOf(Phone.app).nextStartedActivity != null) continue
        // The second space installs the app once the forwarded command reaches it.
        thread {
            // The watcher polls for up to 250 × 20 ms = 5 s; peeking leaves the intent in the
            // queue.
            repeat(250) {
                if (shadowOf(Phone.app).peekNextStartedActivity()?.action == LaunchBridgeActivity.ACTION_CLONE) {
                    return@thread Phone.cloneInProfile("com.zing.zalo")
                }
                Thread.sleep(20)
            }
        }
        // With nothing cloned, the second clone button belongs to the row of the package the
        // watcher clones.
        compose.onAllNodesWithText("+ Nhân bản")[1].performClick()
        waitFor("Mở")
        compose.onNodeWithText("Đã nhân bản (1)").assertExists()
        assertTrue(ClonedAppsRegistry.isCloned(Phone.app, "com.zing.zalo"))
    }

    @Test
    fun failedSendShowsCloneErrorThatItsButtonCopies() {
        Phone.addWorkProfile()
        start()
        // Makes startActivity throw when no activity resolves the intent, so sendToWorkProfile
        // fails and records its error.
        shadowOf(Phone.app).checkActivities(true)
        compose.onAllNodesWithText("+ Nhân bản")[1].performClick()
        waitFor("Lỗi nhân bản")
        val error = LaunchBridgeActivity.getLastDispatchError()!!
        compose.onNodeWithText(error).assertExists()
        // Copying the error also closes the dialog, which the assertion after the clipboard check
        // confirms.
        compose.onNodeWithText("Sao chép lỗi").performClick()
        val clip = Phone.app.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals(error, clip.getItemAt(0).text)
        compose.onNodeWithText("Lỗi nhân bản").assertDoesNotExist()
        assertFalse(ClonedAppsRegistry.isCloned(Phone.app, "com.zing.zalo"))
    }

    @Test
    fun openLaunchesCloneInProfile() {
        start("com.zing.zalo")
        compose.onNodeWithText("Mở").performClick()
        // The open button must start the expected component as the work-profile user, and nothing
        // else.
        assertEquals(listOf(zalo to Phone.work), Phone.launcher.started)
    }

    @Test
    fun deleteRemovesCloneAndTheProfileHidesIt() {
        start("com.zing.zalo")
        // Deleting updates the row and the registry at once, before the profile side handles the
        // command.
        compose.onNodeWithText("Xóa").performClick()
        compose.onNodeWithText("Mở").assertDoesNotExist()
        compose.onNodeWithText("Đã nhân bản (0)").assertExists()
        assertFalse(ClonedAppsRegistry.isCloned(Phone.app, "com.zing.zalo"))

        // Only after the forwarded unclone command is handled is the package hidden in the
        // profile.
        Phone.forward(sent(LaunchBridgeActivity.ACTION_UNCLONE))
        assertTrue(Phone.dpm.isApplicationHidden(ElreRexAdminReceiver.getComponentName(Phone.app), "com.zing.zalo"))
    }

    @Test
    fun pinnedShortcutOpensCloneThroughReceiver() {
        start("com.zing.zalo")
        compose.onNodeWithText("Ghim").performClick()
        // single() fails if pinning created no shortcut or more than one.
        val shortcut = Phone.app.getSystemService(ShortcutManager::class.java).pinnedShortcuts.single()
        assertEquals("Zalo", shortcut.shortLabel)
        // Feeding the shortcut's intent to the receiver must lead to the same launch as the open
        // button.
        Robolectric.buildActivity(ShortcutReceiverActivity::class.java, shortcut.intent).create()
        assertEquals(listOf(zalo to Phone.work), Phone.launcher.started)
    }

    @Test
    fun refreshAndResumeRescanAndResumeSyncsRegistry() {
        start("com.zing.zalo")
        Phone.install("org.example.maps", "Maps")
        topBarButton(1).performClick()
        waitFor("Maps")

        Phone.install("org.example.mail", "Mail")
        // The registry is set to a package that was never cloned, so the refresh on resume must
        // replace it with the real clone.
        ClonedAppsRegistry.setClonedPackages(Phone.app, setOf("org.example.gone"))
        // Dropping to CREATED and returning to RESUMED produces ON_RESUME, which triggers the
        // rescan.
        scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        waitFor("Mail")
        assertEquals(setOf("com.zing.zalo"), ClonedAppsRegistry.getClonedPackages(Phone.app))
    }

    @Test
    fun diagnosticsShowStoredCrashAndActionClearsLogAndCrash() {
        // A crash saved before launch must appear in the diagnostic report.
        CrashStorage.saveCrash(Phone.app, "main", IllegalStateException("boom"))
        start()
        topBarButton(0).performClick()
        val crashHeader = "=== ⚠️ PHÁT HIỆN CRASH TRONG SANDBOX ==="
        compose.onNodeWithText(crashHeader).assertExists()
        compose.onNodeWithText("[THÔNG ĐIỆP: boom]", substring = true).assertExists()

        compose.onNodeWithText("Xóa nhật ký").performClick()
        compose.onNodeWithText(crashHeader).assertDoesNotExist()
        assertNull(CrashStorage.getLastCrash(Phone.app))
        // After clearing, only one log entry is left.
        assertEquals(1, LogCollector.getLogs().size)
    }

    @Test
    fun aboutDialogWipesSecondSpaceAfterConfirmation() {
        start()
        topBarButton(2).performClick()
        compose.onNodeWithText("Phiên bản 3.2.5").assertExists()
        compose.onNodeWithText("Xóa Không Gian Thứ 2").performClick()
        compose.onNodeWithText("Xác nhận xóa").performClick()
        compose.onNodeWithText("Phiên bản 3.2.5").assertDoesNotExist()

        // The registry is seeded here, so the wipe can be seen to empty it.
        ClonedAppsRegistry.addClonedPackage(Phone.app, "com.zing.zalo")
        Phone.forward(sent(WipeBridgeActivity.ACTION_WIPE))
        // The forwarded wipe must reach the device policy manager exactly once.
        assertEquals(1L, shadowOf(Phone.dpm).wipeCalledTimes)
        assertTrue(ClonedAppsRegistry.getClonedPackages(Phone.app).isEmpty())
    }

    @Test
    fun asProfileOwnerMainActivityShowsNothingAndReconfigures() {
        // As profile owner, the activity shows no text and applies the permission policy and the
        // three forwarding filters itself.
        Phone.becomeProfileOwner()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
        assertTrue(texts().isEmpty())
        assertEquals(DevicePolicyManager.PERMISSION_POLICY_AUTO_GRANT,
            Phone.dpm.getPermissionPolicy(ElreRexAdminReceiver.getComponentName(Phone.app)))
        assertEquals(3, Phone.host.forwardingFilters.size)
    }
}
