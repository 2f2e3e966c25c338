/*
 * Reports an install failure as a dialog: show() puts the package name and detail into an Intent,
 * and onCreate reads them back, joins them into one message and offers to copy it. Dismissing the
 * dialog, by either button or otherwise, finishes the activity.
 */
package me.elrerex.app.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

/**
 * Hiện hộp thoại báo lỗi khi cài APK vào Work Profile thất bại.
 */
class InstallResultActivity : Activity() {

    companion object {
        private const val EXTRA_PACKAGE = "extra_package"
        private const val EXTRA_DETAIL = "extra_detail"

        fun show(context: Context, packageName: String, detail: String) {
            context.startActivity(
                Intent(context, InstallResultActivity::class.java).apply {
                    putExtra(EXTRA_PACKAGE, packageName)
                    putExtra(EXTRA_DETAIL, detail)
                    // Needed because the caller's Context may not be an Activity, and starting an
                    // activity from such a context without this flag fails.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty string, so a missing detail still yields "pkg\n" rather
        // than the text "null".
        val pkg = intent.getStringExtra(EXTRA_PACKAGE) ?: ""
        val detail = intent.getStringExtra(EXTRA_DETAIL) ?: ""
        val msg = "$pkg\n$detail"

        AlertDialog.Builder(this)
            .setTitle("Không cài được vào Không Gian Thứ 2")
            .setMessage(msg)
            .setPositiveButton("Sao chép lỗi") { _, _ ->
                val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // Copies exactly the displayed text, package line included.
                cm.setPrimaryClip(ClipData.newPlainText("ElreRex install error", msg))
                Toast.makeText(this, "Đã sao chép lỗi", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Đóng", null)
            .setOnDismissListener { finish() }
            .show()
    }
}
