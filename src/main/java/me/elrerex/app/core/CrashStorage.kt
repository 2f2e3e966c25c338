/*
 * Keeps crash reports in a single text file in the app's private files directory. saveCrash
 * appends a timestamped block for each crash, getLastCrash returns the file's contents, and
 * clearCrash deletes the file. Each method catches its own exceptions, so a file error does not
 * escape into the uncaught-exception handler that calls saveCrash.
 */
package me.elrerex.app.core

import android.content.Context
import android.util.Log

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object CrashStorage {
    private const val TAG = "CrashStorage"
    private const val CRASH_FILE_NAME = "sandbox_crash.log"

    fun saveCrash(context: Context, threadName: String, throwable: Throwable) {
        try {
            val file = File(context.filesDir, CRASH_FILE_NAME)
            // The timestamp is formatted with the device's default locale.
            val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(Date())
            val stackTrace = Log.getStackTraceString(throwable)
            val separator = "--------------------------------------------------"
            // A line follows the closing separator, so every block ends with a line break and the
            // next appended block starts on its own line.
            val message = """
                $separator
                [THỜI GIAN: $timestamp]
                [LUỒNG: $threadName]
                [LOẠI LỖI: ${throwable.javaClass.name}]
                [THÔNG ĐIỆP: ${throwable.message}]
                $stackTrace
                $separator
                
            """.trimIndent()

            // Appending keeps earlier crashes, and the file grows until clearCrash deletes it.
            file.appendText(message)
            LogCollector.log("CrashStorage", "Đã lưu vết crash vào $CRASH_FILE_NAME: ${throwable.message}")
        } catch (e: Exception) {
            Log.e(TAG, "Lỗi khi ghi file crash: ${e.message}", e)
        }
    }

    fun getLastCrash(context: Context): String? {
        return try {
            val file = File(context.filesDir, CRASH_FILE_NAME)
            // An absent or empty file returns null, as does a read error. Otherwise every stored
            // block is returned, not just the most recent one.
            if (file.exists() && file.length() > 0) {
                file.readText()
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }
    }

    fun clearCrash(context: Context) {
        try {
            val file = File(context.filesDir, CRASH_FILE_NAME)
            if (file.exists()) {
                file.delete()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Lỗi khi xóa file crash: ${e.message}")
        }
    }
}
