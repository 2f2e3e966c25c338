package me.elrerex.app.core

import android.app.PendingIntent
import android.content.Context
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.Icon
import android.util.Log

import me.elrerex.app.ui.ShortcutReceiverActivity

object HomeScreenShortcutHelper {
    private const val TAG = "ShortcutHelper"

    /**
     * Ghim ứng dụng ra ngoài màn hình chính (Launcher Home Screen) bằng ShortcutManager, kèm icon có huy hiệu.
     */
    fun pinAppToHomeScreen(context: Context, packageName: String, appName: String, drawable: Drawable?): Boolean {
        return try {
            val intent = ShortcutReceiverActivity.createLaunchIntent(context, packageName, appName)
            val icon = createBadgedIcon(context, drawable)

            val shortcutManager = context.getSystemService(ShortcutManager::class.java)
            if (shortcutManager != null && shortcutManager.isRequestPinShortcutSupported) {
                // The ID is derived from the package, so pinning the same app again reuses one
                // shortcut ID instead of adding another.
                val shortcutId = "second_soul_$packageName"
                val pinShortcutInfo = ShortcutInfo.Builder(context, shortcutId)
                    .setShortLabel(appName)
                    .setLongLabel("$appName (Second Soul)")
                    .setIcon(Icon.createWithBitmap(icon))
                    .setIntent(intent)
                    .build()

                // FLAG_IMMUTABLE is required for PendingIntents on newer API levels. Request code
                // 0 with FLAG_UPDATE_CURRENT means every request shares and refreshes one callback
                // intent.
                shortcutManager.requestPinShortcut(pinShortcutInfo, PendingIntent.getBroadcast(
                    context, 0, shortcutManager.createShortcutResultIntent(pinShortcutInfo),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                ).intentSender)
                true
            } else {
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Lỗi tạo icon ngoài màn hình chính", e)
            false
        }
    }

    /**
     * Vẽ icon ứng dụng gốc kèm huy hiệu số "2" màu xanh ở góc dưới phải.
     */
    private fun createBadgedIcon(context: Context, originalDrawable: Drawable?): Bitmap {
        // The icon is a fixed 192x192 bitmap. The app drawable is stretched to fill it whatever
        // its own size is.
        val size = 192
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // Vẽ ảnh ứng dụng gốc (nếu có) hoặc khối màu mặc định
        originalDrawable?.let {
            it.setBounds(0, 0, size, size)
            it.draw(canvas)
        } ?: run {
            val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor("#2563EB")
            }
            canvas.drawRoundRect(0f, 0f, size.toFloat(), size.toFloat(), 32f, 32f, bgPaint)
        }

        // Vẽ huy hiệu tròn số "2" ở góc dưới phải
        val badgeRadius = 30f
        val margin = 6f
        // With radius 30 and margin 6, the badge centre sits at 192-30-6 = 156 on both axes. That
        // leaves the 4px white ring at 156+34 = 190, inside the bitmap edge.
        val badgeCenterX = size - badgeRadius - margin
        val badgeCenterY = size - badgeRadius - margin

        // Khối tròn bao ngoài màu trắng
        val whiteBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.FILL
        }
        canvas.drawCircle(badgeCenterX, badgeCenterY, badgeRadius + 4f, whiteBorderPaint)

        // Khối tròn lõi bên trong màu xanh dương đậm
        val badgeBgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#2563EB")
            style = Paint.Style.FILL
        }
        canvas.drawCircle(badgeCenterX, badgeCenterY, badgeRadius, badgeBgPaint)

        // Vẽ chữ số "2" in đậm
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 28f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
        // Shifting the baseline by half of (descent + ascent) centres the glyph vertically on
        // badgeCenterY, because ascent is negative.
        val textY = badgeCenterY - (textPaint.descent() + textPaint.ascent()) / 2
        canvas.drawText("2", badgeCenterX, textY, textPaint)

        return bitmap
    }
}
