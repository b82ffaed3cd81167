/*
 * Draws bitmap cues first and text layers over them, on a hardware layer. Callers set the texts
 * and cues, then clear the layouts and layoutsReady and invalidate. onDraw rebuilds the
 * StaticLayouts lazily and stacks primary above secondary at the bottom margin that bitmap cues
 * also use.
 */
package com.pririnex.cwkj.player

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.util.Log
import android.view.View
import androidx.media3.common.text.Cue

/**
 * 自绘字幕层：用 [StaticLayout] 绘制双层文本（主字 + 副字），
 * 并按 [Cue] 携带的位置/尺寸把位图 cue 绘制在视频画面之上。
 */
class SubtitleCueView(context: Context) : View(context) {

    /** 位图 cue：已解码 Bitmap + 位置/尺寸信息，由 [onDraw] 直接贴图。 */
    data class BitmapCue(
        val bitmap: Bitmap,
        val heightFraction: Float,
        val positionFraction: Float,
        val positionAnchor: Int,
        val lineFraction: Float,
        val lineType: Int,
    )

    var primaryText: String? = null
    var secondaryText: String? = null
    var primaryLayout: StaticLayout? = null
    var secondaryLayout: StaticLayout? = null
    /**
     * False forces the next onDraw to rebuild both layouts; setCues clears it together with the
     * layouts.
     */
    var layoutsReady: Boolean = false
    var layoutWidth: Int = 0
    var layoutHeight: Int = 0

    /** 当前要绘制的位图字幕。 */
    var cues: List<BitmapCue> = emptyList()

    private val primaryPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        setShadowLayer(6f, 0f, 1f, Color.BLACK)
    }

    private val secondaryPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        setShadowLayer(6f, 0f, 1f, Color.BLACK)
    }

    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val sourceRect = Rect()
    private val targetRect = RectF()

    init {
        setLayerType(View.LAYER_TYPE_HARDWARE, null)
    }

    private fun buildLayout(
        text: String?,
        paint: TextPaint,
        width: Int,
        height: Int,
        scale: Float,
        layerName: String,
    ): StaticLayout? {
        if (text.isNullOrEmpty()) return null
        val horizontalPadding = 32
        // 32 px of total padding: a width of 1080 gives a 1048 px layout. A view 32 px wide or
        // less draws no text.
        val layoutWidthPx = width - horizontalPadding
        if (layoutWidthPx <= 0) return null

        // The base size is 4.5% of height, clamped to 14–34 px, then scaled. A height of 1920
        // gives 86.4 → 34 for the primary layer, or 27.88 for the secondary at scale 0.82.
        var textSize = (height * 0.045f).coerceIn(14f, 34f) * scale
        val minTextSizePx = textSize * 0.6f
        val maxLineWidthPx = layoutWidthPx.toFloat()
        if (maxLineWidthPx > 0f && minTextSizePx < textSize) {
            // Shrinks by 8% per step until the single-line width fits or the 60% floor is reached,
            // e.g. 34 → 31.28 → 28.78, never below 20.4.
            while (textSize > minTextSizePx + 0.01f) {
                paint.textSize = textSize
                if (paint.measureText(text) <= maxLineWidthPx) break
                textSize *= 0.92f
                if (textSize < minTextSizePx) textSize = minTextSizePx
            }
        }
        paint.textSize = textSize
        // Text still wider than the layout at the floor size is cut with a trailing ellipsis and
        // logged, so each layer fits one layout width.
        val displayText = if (paint.measureText(text) > maxLineWidthPx) {
            TextUtils.ellipsize(text, paint, maxLineWidthPx, TextUtils.TruncateAt.END).also {
                if (it.toString() != text) {
                    Log.i(
                        "SubtitleDisplay",
                        "subtitle display truncated | layer=$layerName | chars=${text.length}",
                    )
                }
            }
        } else {
            text
        }
        return StaticLayout.Builder.obtain(displayText, 0, displayText.length, paint, layoutWidthPx)
            .setAlignment(Layout.Alignment.ALIGN_CENTER)
            .setLineSpacing(0f, 1.15f)
            .setIncludePad(false)
            .build()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (width <= 0 || height <= 0) return

        for (cue in cues) {
            val bitmap = cue.bitmap
            // A non-positive heightFraction falls back to the bitmap's own pixel height. The width
            // always keeps the bitmap's aspect ratio.
            val destHeight = if (cue.heightFraction > 0f) {
                height * cue.heightFraction
            } else {
                bitmap.height.toFloat()
            }
            if (destHeight <= 0f) continue
            val destWidth = bitmap.width * destHeight / bitmap.height

            val positionFraction = cue.positionFraction
            // An unset or negative position centers the bitmap. Otherwise the anchor makes
            // position the left edge, the right edge or the center. Example: 0.5 with middle
            // anchor, 200 px bitmap and 1000 px view gives x = 400.
            val destX = when {
                positionFraction == Cue.DIMEN_UNSET || positionFraction < 0f ->
                    (width - destWidth) / 2f
                cue.positionAnchor == Cue.ANCHOR_TYPE_START -> positionFraction * width
                cue.positionAnchor == Cue.ANCHOR_TYPE_END -> positionFraction * width - destWidth
                else -> positionFraction * width - destWidth / 2f
            }
            val bottomMargin = (height * 0.06f).coerceAtLeast(12f)
            // Only fractional lines are honored, and the line sets the bitmap's bottom edge. Other
            // cues sit on the bottom margin, e.g. 64.8 px when the height is 1080.
            val destY = if (cue.lineType == Cue.LINE_TYPE_FRACTION && cue.lineFraction >= 0f) {
                height * cue.lineFraction
            } else {
                height - bottomMargin
            }
            sourceRect.set(0, 0, bitmap.width, bitmap.height)
            targetRect.set(destX, destY - destHeight, destX + destWidth, destY)
            canvas.drawBitmap(bitmap, sourceRect, targetRect, bitmapPaint)
        }

        // Comparing against the cached size also rebuilds the layouts after a resize, not only
        // after new text.
        if (!layoutsReady || layoutWidth != width || layoutHeight != height) {
            layoutsReady = true
            layoutWidth = width
            layoutHeight = height
            primaryLayout = buildLayout(primaryText, primaryPaint, width, height, 1f, "primary")
            secondaryLayout = buildLayout(secondaryText, secondaryPaint, width, height, 0.82f, "secondary")
        }
        // Without a primary layout no text is drawn, even when a secondary layout exists.
        val layout = primaryLayout ?: return
        val secondary = secondaryLayout
        val totalHeight = layout.height + (secondary?.height ?: 0)
        canvas.save()
        // 字幕底边距按视图高度等比，与位图 cue 的默认底部锚点一致。
        val bottomMargin = (height * 0.06f).coerceAtLeast(12f)
        // Clamped at 0 so very tall text starts at the top rather than above the view.
        val startY = (height - totalHeight - bottomMargin).coerceAtLeast(0f)
        canvas.translate(0f, startY)
        layout.draw(canvas)
        if (secondary != null) {
            canvas.translate(0f, layout.height.toFloat())
            secondary.draw(canvas)
        }
        canvas.restore()
    }
}
