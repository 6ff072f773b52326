/*
 * Renders a fixed-layout invite poster onto a 1080×1620 ARGB bitmap and then either stores it in
 * the shared image collection or shares it through the system chooser. draw paints background,
 * headline, bullets, tiles and a scan panel in back-to-front order with hard-coded pixel
 * positions, embedding the link as a QR from qrBitmap and the code as text. The paint and
 * drawGlass helpers create fresh Paint objects on each call, so no text or shader setting leaks
 * between elements. save and share only consume the finished bitmap and report failure as null or
 * false instead of throwing.
 */
package cc.hk2026.glasswing.ui

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import androidx.core.graphics.drawable.toBitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import java.io.FileOutputStream

/**
 * Invite poster drawn with android.graphics so it rasterizes to a PNG for saving/sharing:
 * dark background with soft glow blobs, gradient headline, check bullets, 3 glass spec tiles
 * and a glass scan panel with the invite QR on white.
 */
object Poster {
    /**
     * All coordinates in draw are absolute pixels for this canvas size, so changing W or H without
     * moving them misplaces every element.
     */
    private const val W = 1080
    private const val H = 1620

    // Palette
    private const val INK = 0xFFEDF3F7.toInt()      // primary text
    private const val INK2 = 0xB8DEEAF2.toInt()     // secondary, translucent
    private const val INK3 = 0x99DEEAF2.toInt()     // tertiary
    private const val ACCENT = 0xFF7CF2D8.toInt()   // mint
    private const val COOL = 0xFF8FB3FF.toInt()      // blue
    private const val WARM = 0xFFFFB86B.toInt()      // orange
    private const val BG = 0xFF04070D.toInt()

    /**
     * The code is drawn as text, the link is encoded only in the QR, and inviteeDays picks the
     * panel headline.
     */
    fun draw(ctx: Context, code: String, link: String, inviteeDays: Int): Bitmap {
        val bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)

        // 1) background
        c.drawColor(BG)

        // 2) soft ambient glow blobs
        fun blob(x: Float, y: Float, r: Float, color: Int) {
            // The gradient fades to transparent at exactly radius r, the same radius as the
            // circle, so each blob has no visible edge.
            val gp = Paint(Paint.ANTI_ALIAS_FLAG)
            gp.shader = RadialGradient(x, y, r, color, Color.TRANSPARENT, Shader.TileMode.CLAMP)
            c.drawCircle(x, y, r, gp)
        }
        blob(200f, 150f, 600f, 0x990D9C8A.toInt())   // teal top-left
        blob(1010f, 900f, 640f, 0x8C2449B8.toInt())  // blue right-middle
        blob(230f, 1680f, 560f, 0x47FF965A)          // orange bottom-left (centre below the canvas)

        val bold = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        val mono = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)

        // 3) brand header
        val icon = runCatching {
            // Any failure getting or converting the icon yields null; the header is then drawn
            // without it, and the text stays at x=168.
            ctx.packageManager.getApplicationIcon(ctx.packageName).toBitmap(72, 72)
        }.getOrNull()
        if (icon != null) c.drawBitmap(icon, 76f, 82f, null)
        var n = paint(bold, 38f, INK)
        c.drawText("Nava", 168f, 134f, n)
        // The second title is positioned from the measured width of the first plus an 18px gap, so
        // it follows the first whatever the font metrics.
        val navaW = n.measureText("Nava")
        n = paint(bold, 38f, INK3)
        c.drawText("云舰加速器", 168f + navaW + 18f, 134f, n)

        // 4) hook
        n = paint(bold, 36f, INK2)
        c.drawText("我在用的加速器，推荐给你", 76f, 262f, n)
        n = paint(bold, 70f, INK)
        c.drawText("晚高峰", 76f, 350f, n)

        // 5) big gradient headline — "也不卡"
        n = paint(bold, 126f, ACCENT)
        // The gradient runs across the measured width of the word with the same paint, so the
        // three colours span it once; CLAMP holds the end colours outside that range.
        n.shader = LinearGradient(76f, 0f, n.measureText("也不卡") + 76f, 0f,
            intArrayOf(ACCENT, COOL, 0xFFC7A8FF.toInt()), null, Shader.TileMode.CLAMP)
        c.drawText("也不卡", 72f, 478f, n)

        // 6) check bullets
        val bullets = listOf(
            "香港专线中转，看视频、刷网页都流畅",
            "ChatGPT、Claude 原生 IP 直接用",
            "iPhone 国区可装，安卓、电脑通用",
        )
        // Rows start at y=524, 590 and 656: a 48px box plus an 18px gap per step.
        var y = 524f
        for (b in bullets) {
            val box = RectF(76f, y, 124f, y + 48f)
            p.color = 0x297CF2D8
            c.drawRoundRect(box, 16f, 16f, p)
            n = paint(bold, 28f, ACCENT, align = Paint.Align.CENTER)
            // x=100 is the horizontal centre of the 76–124 box, and centre alignment puts the
            // check mark in the middle.
            c.drawText("✓", (76f + 124f) / 2f, y + 35f, n)
            n = paint(bold, 33f, INK)
            c.drawText(b, 144f, y + 36f, n)
            y += 66f
        }

        // 7) spec row — 3 glass tiles
        val specs = listOf(
            Triple("10–40ms", "晚高峰延迟实测", ACCENT),
            Triple("原生 IP", "AI 不风控", COOL),
            Triple("多地出口", "一键测速选最快", WARM),
        )
        // Tiles are 296 wide with a 316 step (20px gap), starting at 76, 392 and 708; the last
        // ends at 1004, matching the 76px left margin on the right.
        var sx = 76f
        for ((t, sub, color) in specs) {
            val specY = 758f; val specH = 152f
            val rect = RectF(sx, specY, sx + 296f, specY + specH)
            drawGlass(c, rect, 36f, 0x17FFFFFF, 0x1FFFFFFF)
            n = paint(bold, 44f, color, align = Paint.Align.CENTER)
            c.drawText(t, sx + 296f / 2, specY + 80f, n)
            // The bold typeface is only the default for the helper; passing DEFAULT here draws the
            // subtitle in regular weight.
            val subP = paint(bold, 25f, INK3, typeface = Typeface.DEFAULT, align = Paint.Align.CENTER)
            c.drawText(sub, sx + 296f / 2, specY + 126f, subP)
            sx += 316f
        }

        // 8) scan panel
        val panel = RectF(76f, 1116f, 1004f, 1490f)
        drawGlass(c, panel, 48f, 0x1FFFFFFF, 0x29FFFFFF)

        // QR on white
        val qrBox = RectF(114f, 1153f, 414f, 1453f)
        p.color = Color.WHITE
        c.drawRoundRect(qrBox, 32f, 32f, p)
        val qr = qrBitmap(link, 268)
        c.drawBitmap(qr, 114f + 16f, 1153f + 16f, null)

        // copy
        n = paint(bold, 30f, 0xFFFFD3A8.toInt())
        c.drawText("扫码注册", 450f, 1230f, n)
        val body = if (inviteeDays > 0) "送你 $inviteeDays 天会员"
        else "一起用云舰加速器"
        n = paint(bold, 50f, INK)
        c.drawText(body, 450f, 1296f, n)
        n = paint(bold, 26f, INK3, typeface = Typeface.DEFAULT)
        c.drawText("或注册时填邀请码", 450f, 1352f, n)
        n = paint(bold, 46f, ACCENT, typeface = mono).apply { letterSpacing = 0.12f }
        c.drawText(code, 450f, 1414f, n)

        // footer
        n = paint(bold, 26f, INK3, typeface = Typeface.DEFAULT, align = Paint.Align.CENTER)
        // Centre alignment with x = W/2 centres the footer horizontally.
        c.drawText("invite.example · 支付宝 / USDT 付款", W / 2f, 1548f, n)

        return bmp
    }

    /** 链接 → size × size 的黑白二维码（含标准留白）。 */
    fun qrBitmap(link: String, size: Int): Bitmap {
        val m = QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, size, size)
        // The array is row-major: index it maps to column it % size and row it / size, so with
        // size 268 index 270 reads cell (2, 1).
        val px = IntArray(size * size) { if (m[it % size, it / size]) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(px, size, size, Bitmap.Config.ARGB_8888)
    }

    /**
     * typeface defaults to tf, so callers override only the face (monospace, regular) while
     * keeping the call shape.
     */
    private fun paint(tf: Typeface, size: Float, color: Int,
                      typeface: Typeface = tf, align: Paint.Align = Paint.Align.LEFT) =
        Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = size; this.color = color; this.typeface = typeface; textAlign = align }

    private fun drawGlass(c: Canvas, rect: RectF, r: Float, fill: Int, stroke: Int) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.color = fill; c.drawRoundRect(rect, r, r, p)
        // The 2px stroke is drawn after the translucent fill on the same rounded rectangle, so the
        // outline stays visible on top.
        val sp = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 2f; color = stroke }
        c.drawRoundRect(rect, r, r, sp)
    }

    /** Save to gallery; returns the content Uri, or null if the entry could not be created or writing failed. */
    fun save(ctx: Context, bmp: Bitmap): Uri? = runCatching {
        // The millisecond timestamp keeps names distinct between saves.
        val name = "Nava-invite-${System.currentTimeMillis()}.png"
        val cv = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            // RELATIVE_PATH is a MediaStore column only from API 29, so older versions leave the
            // location to the default.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Nava")
            }
        }
        // runCatching is inline, so this return leaves save directly with null when insert gives
        // no Uri.
        val uri = ctx.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv) ?: return null
        // ok is true only if a stream opened and compress reported success; a null stream or an
        // exception counts as failure.
        val ok = runCatching { ctx.contentResolver.openOutputStream(uri)?.use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }.getOrNull() == true
        // A failed write removes the entry again, so no empty image is left in the gallery.
        if (!ok) ctx.contentResolver.delete(uri, null, null)
        uri.takeIf { ok }
    }.getOrNull()

    /** Write to cache/share and open the system share sheet. */
    fun share(ctx: Context, bmp: Bitmap, link: String): Boolean = runCatching {
        // The fixed file name is overwritten on each share, so the share cache holds at most one
        // poster.
        val dir = File(ctx.cacheDir, "share").apply { mkdirs() }
        val f = File(dir, "Nava-invite.png")
        FileOutputStream(f).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The authority must match a FileProvider declared for this cache path; otherwise
        // getUriForFile throws and the call returns false.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", f)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT, "我在用云舰加速器，用我的链接注册送会员：$link")
            // The read grant lets the receiving app open the content Uri without storage
            // permission.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        ctx.startActivity(Intent.createChooser(send, "发给朋友"))
        // true means only that the chooser was started, not that anything was sent.
        true
    }.getOrDefault(false)
}
