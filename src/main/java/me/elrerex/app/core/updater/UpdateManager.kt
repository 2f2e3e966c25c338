/*
 * Checks a JSON update feed over HTTP and compares its versionCode with the version of the
 * installed package. checkForUpdates runs on the IO dispatcher. It takes the feed address from a
 * system property or falls back to FEED_URL, reads the body only on HTTP 200, and builds an
 * UpdateInfo in which every field is required. It then reads the installed version code from
 * PackageManager. Network, HTTP, JSON and PackageManager errors are logged and returned as
 * Result.failure, never thrown.
 */
package me.elrerex.app.core.updater

import android.content.Context
import android.os.Build
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.elrerex.app.core.LogCollector
import org.json.JSONObject

/**
 * Reads the update feed: one JSON object with UpdateInfo's fields, changelog as an array of
 * strings.
 */
class UpdateManager(private val context: Context) {

    companion object {
        private const val TAG = "UpdateManager"
        const val FEED_URL = "https://elrerex.me/second-soul/update.json"

        /** System property that points the check at another feed, e.g. the stand-in in stubs/update-feed. */
        const val FEED_URL_PROPERTY = "elrerex.update.url"
    }

    /**
     * success(info) when the feed offers this app at a higher versionCode than the installed one,
     * success(null) when it doesn't, failure when the feed can't be read or parsed.
     */
    suspend fun checkForUpdates(): Result<UpdateInfo?> = withContext(Dispatchers.IO) {
        // A set system property replaces the built-in address, so the check can be pointed at
        // another feed without a code change.
        val feedUrl = System.getProperty(FEED_URL_PROPERTY) ?: FEED_URL
        try {
            LogCollector.log(TAG, "Kiểm tra cập nhật: $feedUrl")
            val connection = URL(feedUrl).openConnection() as HttpURLConnection
            // Both timeouts are in milliseconds: a connect or any single read stalling past 10 s
            // throws, and the outer catch turns that into failure.
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            // The finally disconnects on every path, including the non-200 IOException, before any
            // JSON is parsed.
            val body = try {
                // Any status but 200, for example 204 or 404, becomes an IOException carrying the
                // code, so an empty 204 body is never parsed.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    throw IOException("HTTP ${connection.responseCode}")
                }
                connection.inputStream.bufferedReader().use { it.readText() }
            } finally {
                connection.disconnect()
            }

            // getString, getInt and getJSONArray throw JSONException on a missing or mistyped key,
            // which makes every field required.
            val json = JSONObject(body)
            val changelog = json.getJSONArray("changelog")
            // The changelog keeps the order of the array; an empty array gives an empty list.
            val info = UpdateInfo(
                appName = json.getString("appName"),
                packageName = json.getString("packageName"),
                versionName = json.getString("versionName"),
                versionCode = json.getInt("versionCode"),
                releaseDate = json.getString("releaseDate"),
                changelog = List(changelog.length()) { changelog.getString(it) },
                downloadUrl = json.getString("downloadUrl")
            )

            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // Both branches give a Long, so the comparison below with the feed's Int works the
            // same way on every API level.
            val installedCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }
            // Worked case: with versionCode 42 in the feed and 41 installed, info is returned.
            // With 42 installed, or a packageName that differs from this app's, the result is
            // success(null).
            if (info.packageName == context.packageName && info.versionCode > installedCode) {
                LogCollector.log(TAG, "🎉 Có bản mới ${info.versionName} (${info.versionCode})")
                Result.success(info)
            } else {
                LogCollector.log(TAG, "✅ Đang dùng bản mới nhất (versionCode $installedCode)")
                Result.success(null)
            }
        } catch (e: Exception) {
            LogCollector.log(TAG, "❌ Lỗi kiểm tra cập nhật: ${e.javaClass.simpleName}: ${e.message}")
            Result.failure(e)
        }
    }
}
