/*
 * Runs one update check and stores the result as the pending update only when it is non-null;
 * failures change nothing.
 */
package me.elrerex.app.ui

import androidx.compose.runtime.MutableState
import me.elrerex.app.core.updater.UpdateInfo
import me.elrerex.app.core.updater.UpdateManager

internal suspend fun checkForUpdatesOnStart(
    updateManager: UpdateManager,
    pendingUpdate: MutableState<UpdateInfo?>,
) {
    updateManager.checkForUpdates().getOrNull()?.let { setPendingUpdate(pendingUpdate, it) }
}
