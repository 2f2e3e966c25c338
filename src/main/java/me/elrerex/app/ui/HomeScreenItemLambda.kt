/*
 * Composes one row of a lazy list by taking the app at the given index, building four click
 * actions and passing them, with the profile-ready flag, to AppListItem. Each action is remembered
 * in its own replace group. It is rebuilt only when an instance it captures changes, judged by
 * instance checks on the item, context, coroutine scope and, for opening, the scanner. The shared
 * MutableState holders are passed to the actions but never compared. An outer group wraps the four
 * inner groups and the item call, and groups must close in the order they opened.
 */
package me.elrerex.app.ui

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import kotlinx.coroutines.CoroutineScope

import me.elrerex.app.core.AppScanner
import me.elrerex.app.core.models.AppInfo

class HomeScreenItemLambda(
  private val items: List<AppInfo>,
  private val coroutineScope: CoroutineScope,
  private val context: Context,
  private val appScanner: AppScanner,
  private val isProfileReady: MutableState<Boolean>,
  private val isLoading: MutableState<Boolean>,
  private val appList: MutableState<List<AppInfo>>,
  private val cloneError: MutableState<String?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  @Suppress("UNCHECKED_CAST")
  override operator fun invoke(
    scope: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int,
  ) {
    sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
    @Suppress("NAME_SHADOWING") var changed = changed
    // When the caller left the scope bits unset, the composer is asked whether the scope changed,
    // and 0x4 or 0x2 is recorded in those bits.
    if (changed and 0x6 == 0) {
      changed = changed or if (composer.changed(scope)) 0x4 else 0x2
    }
    // The index is handled the same way, recorded as 0x20 or 0x10 in the next bit pair.
    if (changed and 0x30 == 0) {
      changed = changed or if (composer.changed(index)) 0x20 else 0x10
    }
    // Skip when neither the scope nor the index changed.
    if (changed and 0x93 == 0x92 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(
          -632812321,
          changed,
          -1,
          "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)",
        )
      }
      // An index outside items makes this lookup throw.
      val info = items[index]
      composer.startReplaceGroup(-1472852338)
      // Reading the state value during composition makes a change to isProfileReady recompose this
      // item.
      val isReady = isProfileReady.value
      composer.startReplaceGroup(-1294434794)
      // The clone action is rebuilt only when the item, scope or context instance changes; the
      // shared state holders are reused as they stand.
      val cloneChanged =
        composer.changedInstance(info) or
          composer.changedInstance(coroutineScope) or
          composer.changedInstance(context)
      var onClone = composer.rememberedValue()
      // Composer.Empty means nothing is remembered in this slot yet, as on the first composition.
      if (cloneChanged || onClone == Composer.Empty) {
        onClone =
          CloneAppAction(
            info,
            coroutineScope,
            context,
            isProfileReady,
            isLoading,
            appList,
            cloneError,
          )
        composer.updateRememberedValue(onClone)
      }
      composer.endReplaceGroup()
      composer.startReplaceGroup(-1294368396)
      // Delete and pin actions depend only on the item and context, so changes elsewhere reuse the
      // remembered instances.
      val deleteChanged = composer.changedInstance(info) or composer.changedInstance(context)
      var onDelete = composer.rememberedValue()
      if (deleteChanged || onDelete == Composer.Empty) {
        // Among the shared holders, deletion captures only appList.
        onDelete = DeleteCloneAction(info, context, appList)
        composer.updateRememberedValue(onDelete)
      }
      composer.endReplaceGroup()
      composer.startReplaceGroup(-1294337206)
      val pinChanged = composer.changedInstance(info) or composer.changedInstance(context)
      var onPin = composer.rememberedValue()
      if (pinChanged || onPin == Composer.Empty) {
        // Pinning captures no shared state, only the item and the context.
        onPin = PinShortcutAction(info, context)
        composer.updateRememberedValue(onPin)
      }
      composer.endReplaceGroup()
      composer.startReplaceGroup(-1294323084)
      // The open action also captures the scanner, so a new scanner forces a new action.
      val openChanged =
        composer.changedInstance(info) or
          composer.changedInstance(context) or
          composer.changedInstance(coroutineScope) or
          composer.changedInstance(appScanner)
      var onOpen = composer.rememberedValue()
      if (openChanged || onOpen == Composer.Empty) {
        onOpen =
          OpenAppAction(info, context, coroutineScope, appScanner, isLoading, isProfileReady, appList)
        composer.updateRememberedValue(onOpen)
      }
      composer.endReplaceGroup()
      // The remembered values come back as Any?, so each is cast to a no-argument callback before
      // it is handed on.
      composer.render {
      AppListItem(
        info,
        isReady,
        onClone as () -> Unit,
        onDelete as () -> Unit,
        onPin as () -> Unit,
        onOpen as () -> Unit,
      )
      }
      // Closes the outer group opened before isProfileReady is read; leaving it open would
      // unbalance the composer's group structure.
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
