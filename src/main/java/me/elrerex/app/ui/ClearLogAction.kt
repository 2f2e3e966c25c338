package me.elrerex.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the scope, context, list state, report and report lines so the action can run later with
 * the same values it was built with.
 */
class ClearLogAction(
  val scope: CoroutineScope,
  val context: Context,
  val listState: LazyListState,
  val report: MutableState<String>,
  val lines: MutableState<List<String>>,
) : () -> Any? {
  /**
   * Runs clearLog with the values captured at construction; the result is the Job of the launched
   * scroll.
   */
  override operator fun invoke(): Any? =
    DiagnosticDialogContent.clearLog(scope, context, listState, report, lines)
}
