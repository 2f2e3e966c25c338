/*
 * Builds the app's Material 3 colour scheme from colour resources and defines two fixed colours
 * for diagnostic lines. ElreRexTheme follows the system dark setting unless darkTheme is passed.
 * In both schemes primary_dark becomes tertiary and roseError becomes error, and a single
 * background resource fills both background and surface.
 */
package me.elrerex.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import me.elrerex.app.R

/** Error and success colours of the diagnostic lines. */
val roseError = Color(0xFFE11D48)
val emeraldSuccess = Color(0xFF059669)

/**
 * Material 3 theme on the app's colours: the light scheme on background_light, the dark one on
 * background_dark.
 */
@Composable
fun ElreRexTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    val primary = colorResource(R.color.primary)
    val primaryDark = colorResource(R.color.primary_dark)
    val secondary = colorResource(R.color.secondary)
    // Only the chosen branch resolves its background resource, so switching darkTheme recomposes
    // with the other one.
    val colorScheme = if (darkTheme) {
        val background = colorResource(R.color.background_dark)
        darkColorScheme(primary = primary, secondary = secondary, tertiary = primaryDark, error = roseError,
            background = background, surface = background)
    } else {
        val background = colorResource(R.color.background_light)
        lightColorScheme(primary = primary, secondary = secondary, tertiary = primaryDark, error = roseError,
            background = background, surface = background)
    }
    // Colours not passed above keep the Material defaults of the chosen light or dark scheme.
    MaterialTheme(colorScheme = colorScheme, content = content)
}
