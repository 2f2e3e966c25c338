/*
 * Keeps a bounded, in-memory log of timestamped messages for the whole process, mirrors each
 * message to Logcat, and builds a plain-text diagnostic report. log writes to the list, getLogs
 * copies it and clear empties it, each under the list's lock, so callers on any thread see a
 * consistent list. getSystemDiagnosticInfo reads the buffer through getLogs and adds device build
 * data, profile state and any stored crash text.
 */
package me.elrerex.app.core

import android.content.Context
import android.os.Build
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object LogCollector {
    /**
     * Cap on buffered entries: once 150 are held, each new entry first evicts the oldest, so the
     * list never exceeds 150.
     */
    private const val MAX_LOGS = 150
    private val logList = mutableListOf<String>()
    /**
     * SimpleDateFormat is not thread-safe, so concurrent callers format under its own lock.
     */
    private val dateFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault())

    fun log(tag: String, message: String, throwable: Throwable? = null) {
        val time = synchronized(dateFormat) { dateFormat.format(Date()) }
        // With a throwable, the entry gets the exception class, its message and the full stack
        // trace, so one entry can span many lines.
        val logMsg = if (throwable != null) {
            "[$time] [$tag] $message\n❌ LỖI: ${throwable.javaClass.simpleName}: ${throwable.message}\n${Log.getStackTraceString(throwable)}"
        } else {
            "[$time] [$tag] $message"
        }

        synchronized(logList) {
            if (logList.size >= MAX_LOGS) {
                logList.removeAt(0)
            }
            logList.add(logMsg)
        }

        // Vẫn in ra Logcat gốc của Android để debug qua bộ lọc adb truyền thống
        if (throwable != null) {
            // Logcat gets the raw message, without the timestamp prefix used in the buffer.
            Log.e(tag, message, throwable)
        } else {
            Log.d(tag, message)
        }
    }

    fun getLogs(): List<String> {
        synchronized(logList) {
            // Returns a copy, so callers can iterate it after the lock is released while log keeps
            // appending.
            return logList.toList()
        }
    }

    fun clear() {
        synchronized(logList) {
            logList.clear()
        }
    }

    fun getSystemDiagnosticInfo(context: Context): String {
        val sb = StringBuilder()
        sb.appendLine("=== THÔNG TIN THIẾT BỊ & HỆ THỐNG SECOND SOUL ===")
        sb.appendLine("• Thiết bị: ${Build.MANUFACTURER} ${Build.MODEL} (${Build.DEVICE})")
        sb.appendLine("• Phiên bản Android: Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        sb.appendLine("• ROM / Build ID: ${Build.DISPLAY}")
        sb.appendLine("-------------------------------------------------")
        
        val isBridgeReady = ProfileBridgeEngine.isReady(context)
        sb.appendLine("• Không Gian Thứ 2: ${if (isBridgeReady) "Đã sẵn sàng" else "Chưa kích hoạt"}")
        sb.appendLine("• Profile Owner: ${if (ProfileBridgeEngine.isProfileOwner(context)) "Chính (Work Profile)" else "Phụ (Parent)"}")

        val crashStr = CrashStorage.getLastCrash(context)
        // The crash section appears only when the stored crash text is neither null nor empty.
        if (!crashStr.isNullOrEmpty()) {
            sb.appendLine("=================================================")
            sb.appendLine("=== ⚠️ PHÁT HIỆN CRASH TRONG SANDBOX ===")
            sb.appendLine(crashStr)
        }

        sb.appendLine("=================================================")
        sb.appendLine("=== NHẬT KÝ CHI TIẾT GẦN NHẤT ===")
        
        val logs = getLogs()
        if (logs.isEmpty()) {
            sb.appendLine("(Chưa có log phát sinh)")
        } else {
            // Entries are printed oldest first, in the order they were added.
            logs.forEach { sb.appendLine(it) }
        }
        
        return sb.toString()
    }
}
