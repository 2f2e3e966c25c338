/*
 * Renders one diagnostic log line, chosen by index, as small monospace text coloured by the marker
 * substrings it contains.
 */
package me.elrerex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import me.elrerex.app.ui.theme.emeraldSuccess
import me.elrerex.app.ui.theme.roseError

class DiagnosticLineItem(internal val items: List<String>) {
  @Composable operator fun invoke(
    itemScope: LazyItemScope,
    index: Int,
  ) {
    // An index outside items throws, so callers must stay within the list.
    val line = items[index]
    // Error markers are checked first, so a line with both error and success markers is shown in
    // the error colour.
    val isError = line.contains("❌") || line.contains("LỖI") || line.contains("Exception") || line.contains("CẢNH BÁO")
    val isSuccess = line.contains("✅") || line.contains("🎉")
    Text(
      text = line,
      color = if (isError) roseError else if (isSuccess) emeraldSuccess else MaterialTheme.colorScheme.onSurface,
      fontSize = 11.sp,
      fontFamily = FontFamily.Monospace,
      lineHeight = 15.sp,
    )
  }
}
