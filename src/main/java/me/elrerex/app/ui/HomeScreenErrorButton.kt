/*
 * Renders a text button that copies an error message to the clipboard, shows a short toast and
 * then clears the shared error state. The click handler is remembered across recompositions. It is
 * rebuilt only when the context instance or the error text changes, and the cloneError holder is
 * captured without being checked. Trace events bracket the body only while tracing is active.
 */
package me.elrerex.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class HomeScreenErrorButton(
  private val context: Context,
  private val err: String,
  private val cloneError: MutableState<String?>,
) : Function2<Composer, Int, Unit> {
  @Suppress("UNCHECKED_CAST")
  override operator fun invoke(composer: Composer, changed: Int) {
    // The whole body, including the button, is skipped when the changed flags match and the
    // composer is skipping.
    if (changed and 0x3 == 0x2 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(
          -1769054489,
          changed,
          -1,
          "me.elrerex.app.ui.HomeScreen.<anonymous>.<anonymous> (HomeScreen.kt:407)",
        )
      }
      composer.startReplaceGroup(186121132)
      // Non-short-circuit or makes both checks run, so each one records its current value.
      val invalid = composer.changedInstance(context) or composer.changed(err)
      var onClick = composer.rememberedValue()
      if (invalid || onClick == Composer.Empty) {
        onClick = {
          try {
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("ElreRex error", err))
            Toast
              .makeText(context, "Đã sao chép lỗi", Toast.LENGTH_SHORT)
              .show()
          } catch (e: Exception) {}
          cloneError.value = null
          Unit
        }
        composer.updateRememberedValue(onClick)
      }
      composer.endReplaceGroup()
      composer.render {
      TextButton(
        onClick as () -> Unit,
      ) { Text("Sao chép lỗi") }
      }
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
