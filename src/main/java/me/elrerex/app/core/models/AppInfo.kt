/*
 * Holds one app's name, package, optional icon, and clone and system flags.
 */
package me.elrerex.app.core.models

import android.graphics.drawable.Drawable

data class AppInfo(
    val name: String,
    val packageName: String,
    val icon: Drawable? = null,
    val isCloned: Boolean = false,
    val isSystemApp: Boolean = false
)
