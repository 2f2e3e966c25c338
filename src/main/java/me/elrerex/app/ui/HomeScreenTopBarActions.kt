/*
 * Adds three icon buttons to a row: one flags the diagnostic dialog, one calls refreshApps with
 * the shared scanner and state holders, and one flags the about dialog. The buttons only write
 * MutableState values, so showing dialogs and updating the list depend on code that reads those
 * states.
 */
package me.elrerex.app.ui

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import me.elrerex.app.core.AppScanner
import me.elrerex.app.core.models.AppInfo

/**
 * The RowScope receiver means this can only be called inside a row-scoped layout such as a Row.
 */
@Composable
internal fun RowScope.HomeScreenTopBarActions(
    coroutineScope: CoroutineScope,
    context: Context,
    appScanner: AppScanner,
    showDiagnosticDialog: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    isProfileReady: MutableState<Boolean>,
    appList: MutableState<List<AppInfo>>,
    showAboutDialog: MutableState<Boolean>,
) {
    // Icons pass a null contentDescription, so these buttons expose no accessibility label of
    // their own.
    IconButton(
        onClick = { setShowDiagnosticDialog(showDiagnosticDialog, true) },
        content = { Icon(Icons.Default.Warning, contentDescription = null) })
    // Each click calls refreshApps with the passed-in scope and states, and nothing here blocks
    // repeated clicks while loading.
    IconButton(
        onClick = {
            refreshApps(
                coroutineScope,
                context,
                appScanner,
                isLoading,
                isProfileReady,
                appList,
            )
        },
        content = { Icon(Icons.Default.Refresh, contentDescription = null) })
    // Sets the about flag to true; nothing in this function resets it to false.
    IconButton(
        onClick = { setShowAboutDialog(showAboutDialog, true) },
        content = { Icon(Icons.Default.Info, contentDescription = null) })
}
