/*
 * Holds one release's name, package, version, release date, changelog lines and download URL.
 */
package me.elrerex.app.core.updater

data class UpdateInfo(
    val appName: String,
    val packageName: String,
    val versionName: String,
    val versionCode: Int,
    val releaseDate: String,
    val changelog: List<String>,
    val downloadUrl: String
)
