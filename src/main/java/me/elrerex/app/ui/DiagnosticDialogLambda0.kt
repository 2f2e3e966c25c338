package me.elrerex.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the scope, context, list state and two states so the action can run later with the same
 * values it was built with.
 */
class DiagnosticDialogLambda0(
  val scope: CoroutineScope,
  val context: Context,
  val listState: LazyListState,
  val firstState: MutableState<*>,
  val secondState: MutableState<*>,
) : () -> Any? {
  override operator fun invoke(): Any? =
    DiagnosticDialogContent.onAction(scope, context, listState, firstState, secondState)
}
