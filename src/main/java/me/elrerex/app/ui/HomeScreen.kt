/*
 * Draws the home screen and keeps its state in remembered MutableState holders, which the helper
 * functions below change from callbacks and coroutines. HomeScreen creates that state, registers a
 * lifecycle effect and a one-time update check, and lays out the activation card, the tabs, a
 * progress bar and the app rows. Dialogs are driven by four holders: cloneError,
 * showDiagnosticDialog, showAboutDialog and pendingUpdate. refreshApps reloads the list: it sets
 * isLoading, rereads profile readiness and scans on the IO dispatcher. observeLifecycle runs
 * refreshApps on each ON_RESUME.
 */
package me.elrerex.app.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.elrerex.app.R
import me.elrerex.app.core.AppScanner
import me.elrerex.app.core.CrashStorage
import me.elrerex.app.core.LogCollector
import me.elrerex.app.core.ProfileBridgeEngine
import me.elrerex.app.core.models.AppInfo
import me.elrerex.app.core.updater.UpdateInfo
import me.elrerex.app.core.updater.UpdateManager

/** Runs a composable from the plain invoke of a hand-lowered Compose class. */
@Suppress("UNCHECKED_CAST")
internal fun Composer.render(content: @Composable () -> Unit) = (content as (Composer, Int) -> Unit)(this, 0)

/** The controller's home screen: the app list with its tabs, actions and dialogs. */
@OptIn(ExperimentalMaterial3Api::class)
@Suppress("UNCHECKED_CAST")
@Composable
fun HomeScreen(appScanner: AppScanner, updateManager: UpdateManager) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Starts empty and is replaced as a whole by each refresh, never edited in place here.
    val appList = remember { mutableStateOf<List<AppInfo>>(emptyList()) }
    val isLoading = remember { mutableStateOf(false) }
    // Read synchronously at first composition, so the activation card is correct on the first
    // frame; refreshApps rereads it later.
    val isProfileReady = remember { mutableStateOf(ProfileBridgeEngine.isReady(context)) }
    // Index 0 is the all-apps tab; any other index shows only cloned apps, through the filter
    // below.
    val selectedTab = remember { mutableStateOf(0) }
    // Non-null shows the clone error dialog with this text; setting it back to null closes that
    // dialog.
    val cloneError = remember { mutableStateOf<String?>(null) }
    val showDiagnosticDialog = remember { mutableStateOf(false) }
    val showAboutDialog = remember { mutableStateOf(false) }
    // Non-null while an update is on offer; the update dialog shows for as long as it stays set.
    val pendingUpdate = remember { mutableStateOf<UpdateInfo?>(null) }

    // Keyed on lifecycleOwner, so a new owner disposes the old effect and registers a new one.
    DisposableEffect(
        lifecycleOwner,
        effect = HomeScreenLifecycleEffect(lifecycleOwner, coroutineScope, context, appScanner, isLoading, isProfileReady, appList)
    )
    // With the Unit key the check runs once per entry into composition, not on recomposition. It
    // is cancelled if HomeScreen leaves composition.
    LaunchedEffect(Unit) { checkForUpdatesOnStart(updateManager, pendingUpdate) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.app_name)) },
                actions = {
                    HomeScreenTopBarActions(
                        coroutineScope, context, appScanner, showDiagnosticDialog,
                        isLoading, isProfileReady, appList, showAboutDialog,
                    )
                }
            )
        }
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // The safe cast skips provisioning when the context is not an Activity, so the button
            // then does nothing.
            if (!isProfileReady.value) {
                Card(Modifier.fillMaxWidth().padding(12.dp)) {
                    Column(Modifier.padding(12.dp)) {
                        Text("Không Gian Thứ 2 chưa được kích hoạt.")
                        Button(onClick = { (context as? Activity)?.let { ProfileBridgeEngine.provisionProfile(it) } }) {
                            Text("Kích hoạt Không Gian Thứ 2")
                        }
                    }
                }
            }
            TabRow(selectedTabIndex = selectedTab.value) { HomeScreenTabs(selectedTab, appList) }
            if (isLoading.value) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            // Example: five listed apps with one cloned give five rows on tab 0 and one row on tab
            // 1; the filter reruns on every recomposition.
            val items = if (selectedTab.value == 0) appList.value else appList.value.filter { it.isCloned }
            LazyColumn(Modifier.fillMaxSize()) {
                // Rows are addressed by index, so the content-type and item lambdas must receive
                // the same filtered list that count came from.
                items(
                    count = items.size,
                    contentType = HomeScreenContentTypeLambda(NullItemKey, items),
                    itemContent = HomeScreenItemLambda(
                        items, coroutineScope, context, appScanner, isProfileReady, isLoading, appList, cloneError,
                    ) as @Composable LazyItemScope.(Int) -> Unit
                )
            }
        }
    }

    // Each dialog depends only on its own state, so several can be open at once if several states
    // are set.
    cloneError.value?.let { err ->
        AlertDialog(
            onDismissRequest = { cloneError.value = null },
            confirmButton = HomeScreenErrorButton(context, err, cloneError) as @Composable () -> Unit,
            title = { Text("Lỗi nhân bản") },
            text = { Text(err) },
        )
    }
    if (showDiagnosticDialog.value) {
        DiagnosticDialog(context, showDiagnosticDialog)
    }
    if (showAboutDialog.value) {
        AboutDialog(context, showAboutDialog)
    }
    pendingUpdate.value?.let { UpdateDialog(context, it, pendingUpdate) }
}

/** Rescans the installed apps and the second space's state off the main thread. */
internal fun refreshApps(
    coroutineScope: CoroutineScope,
    context: Context,
    appScanner: AppScanner,
    isLoading: MutableState<Boolean>,
    isProfileReady: MutableState<Boolean>,
    appList: MutableState<List<AppInfo>>,
) {
    // Runs in the caller's scope and is cancelled with it. Overlapping calls each write isLoading
    // and appList, so the scan that finishes last decides the list.
    coroutineScope.launch {
        isLoading.value = true
        // Readiness is updated before the scan, so the activation card can change without waiting
        // for a slow scan.
        isProfileReady.value = ProfileBridgeEngine.isReady(context)
        // Only the scan moves to IO; the state writes before and after it stay on the scope's
        // dispatcher.
        appList.value = withContext(Dispatchers.IO) { appScanner.getInstalledApps() }
        isLoading.value = false
    }
}

/** Refreshes the list on every resume; the returned result removes the observer. */
internal fun observeLifecycle(
    lifecycleOwner: LifecycleOwner,
    coroutineScope: CoroutineScope,
    context: Context,
    appScanner: AppScanner,
    isLoading: MutableState<Boolean>,
    isProfileReady: MutableState<Boolean>,
    appList: MutableState<List<AppInfo>>,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    // Only ON_RESUME triggers a refresh. A newly added observer also receives the events up to the
    // current state, so registering while already resumed refreshes at once.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            refreshApps(coroutineScope, context, appScanner, isLoading, isProfileReady, appList)
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    return HomeScreenLifecycleDisposable(lifecycleOwner, observer)
}

internal fun setPendingUpdate(state: MutableState<UpdateInfo?>, value: UpdateInfo?) {
    state.value = value
}

internal fun setShowDiagnosticDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setShowAboutDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

@Composable
internal fun allAppsTabLabel(appList: MutableState<List<AppInfo>>, selectedTab: MutableState<Int>) {
    // Bold marks the selected tab. The count is of the whole list on either tab, for example "(4)"
    // for four apps.
    Text("Tất cả ứng dụng (${appList.value.size})", fontWeight = if (selectedTab.value == 0) FontWeight.Bold else FontWeight.Normal)
}

/** One app row: not cloned offers "+ Nhân bản"; cloned offers "Mở", "Ghim" and "Xóa". */
@Composable
internal fun AppListItem(
    app: AppInfo,
    isProfileReady: Boolean,
    onClone: () -> Unit,
    onDelete: () -> Unit,
    onPin: () -> Unit,
    onOpen: () -> Unit,
) {
    // The 56 dp minimum keeps rows with short text at a steady height.
    Row(Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        val icon = app.icon
        // The Drawable is painted straight onto the native canvas. Calling setBounds on each draw
        // scales it to the 40 dp box's pixel size, and a null icon leaves the box empty.
        Spacer(Modifier.size(40.dp).drawBehind {
            icon?.setBounds(0, 0, size.width.toInt(), size.height.toInt())
            drawIntoCanvas { icon?.draw(it.nativeCanvas) }
        })
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(app.name, fontWeight = FontWeight.SemiBold)
            Text(app.packageName, style = MaterialTheme.typography.bodySmall)
            Row {
                if (!app.isCloned) {
                    // Until the second space is ready the button only leads to its activation.
                    if (isProfileReady) Button(onClick = onClone) { Text("+ Nhân bản") } else OutlinedButton(onClick = onClone) { Text("+ Nhân bản") }
                } else {
                    // These three actions only appear once the app is cloned; each one just calls
                    // its callback.
                    TextButton(onClick = onOpen) { Text("Mở") }
                    TextButton(onClick = onPin) { Text("Ghim") }
                    TextButton(onClick = onDelete) { Text("Xóa") }
                }
            }
        }
    }
}

internal object DiagnosticDialogContent {
    /** Clears the log and the stored crash, reloads the report and scrolls back to its top. */
    fun clearLog(
        scope: CoroutineScope,
        context: Context,
        listState: LazyListState,
        report: MutableState<String>,
        lines: MutableState<List<String>>,
    ): Any? {
        // The log and crash are cleared first and the report is rebuilt afterwards, so the new
        // report no longer shows them but does include the entry about the clearing.
        LogCollector.clear()
        CrashStorage.clearCrash(context)
        LogCollector.log("UI", "Đã xóa nhật ký và crash đã lưu")
        report.value = LogCollector.getSystemDiagnosticInfo(context)
        // lines must be rebuilt together with report, since the dialog renders lines, not report.
        lines.value = report.value.lines()
        // Returns the scroll Job, which runs in the dialog's scope.
        return scope.launch { listState.scrollToItem(0) }
    }
}

@Composable
private fun DiagnosticDialog(context: Context, showDiagnosticDialog: MutableState<Boolean>) {
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Remembered, so the report is captured when the dialog opens and changes afterwards only
    // through clearLog.
    val report = remember { mutableStateOf(LogCollector.getSystemDiagnosticInfo(context)) }
    val lines = remember { mutableStateOf(report.value.lines()) }
    AlertDialog(
        onDismissRequest = { setShowDiagnosticDialog(showDiagnosticDialog, false) },
        title = { Text("Chẩn đoán hệ thống") },
        text = {
            val items = lines.value
            val item = DiagnosticLineItem(items)
            LazyColumn(state = listState) {
                // Each line of the report is its own lazy item, which keeps long reports
                // scrollable inside the dialog.
                items(count = items.size, contentType = DiagnosticLineContentTypeAt(DiagnosticLineContentType, items)) {
                    item(this, it)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { ClearLogAction(scope, context, listState, report, lines)() }) { Text("Xóa nhật ký") }
        },
        dismissButton = {
            TextButton(onClick = { setShowDiagnosticDialog(showDiagnosticDialog, false) }) { Text("Đóng") }
        },
    )
}

@Composable
private fun AboutDialog(context: Context, showAboutDialog: MutableState<Boolean>) {
    // Switches the same dialog to a confirmation step; being remembered here, it resets each time
    // the dialog is opened again.
    val confirmWipe = remember { mutableStateOf(false) }
    // Read once per opening of the dialog, not on each recomposition.
    val versionName = remember { context.packageManager.getPackageInfo(context.packageName, 0).versionName }
    val close = { setShowAboutDialog(showAboutDialog, false) }
    if (!confirmWipe.value) {
        AlertDialog(
            onDismissRequest = close,
            title = { Text(stringResource(R.string.app_name)) },
            text = { Text("Phiên bản $versionName") },
            confirmButton = { TextButton(onClick = close) { Text("Đóng") } },
            dismissButton = { TextButton(onClick = { confirmWipe.value = true }) { Text("Xóa Không Gian Thứ 2") } },
        )
    } else {
        // Dismissing the confirmation closes the whole dialog rather than going back to the
        // version view. The confirm button sends the wipe command and closes the dialog without
        // waiting for any result.
        AlertDialog(
            onDismissRequest = close,
            title = { Text("Xóa Không Gian Thứ 2?") },
            text = { Text("Mọi ứng dụng nhân bản và dữ liệu của chúng sẽ bị xóa.") },
            confirmButton = {
                TextButton(onClick = {
                    LaunchBridgeActivity.sendToWorkProfile(context, WipeBridgeActivity.ACTION_WIPE, context.packageName)
                    close()
                }) { Text("Xác nhận xóa") }
            },
            dismissButton = { TextButton(onClick = close) { Text("Hủy") } },
        )
    }
}

@Composable
private fun UpdateDialog(context: Context, update: UpdateInfo, pendingUpdate: MutableState<UpdateInfo?>) {
    // The download button only opens downloadUrl in a new task and leaves pendingUpdate set, so
    // the dialog stays until it is dismissed or postponed.
    AlertDialog(
        onDismissRequest = { setPendingUpdate(pendingUpdate, null) },
        title = { Text("Có bản cập nhật ${update.versionName}") },
        text = {
            Column {
                Text("Ngày phát hành: ${update.releaseDate}")
                // One bullet per changelog entry, in feed order; an empty changelog shows only the
                // date.
                update.changelog.forEach { Text("• $it") }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(update.downloadUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }) { Text("Tải về") }
        },
        dismissButton = { TextButton(onClick = { setPendingUpdate(pendingUpdate, null) }) { Text("Để sau") } },
    )
}
