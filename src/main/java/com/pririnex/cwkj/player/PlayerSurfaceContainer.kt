/*
 * Shows video in a black FrameLayout with a full-size subtitle overlay, and letterboxes the video
 * to its aspect ratio. setVideoSize stores the ratio and asks for a new layout. onLayout then
 * centers the TextureView and gives the subtitle view the whole container, so subtitles can sit
 * over the black bars. setCues splits a CueGroup into bitmap cues and text lines, picks a primary
 * line and a secondary line, and pushes them into SubtitleCueView. It also resets that view's
 * cached layouts so its next draw rebuilds them.
 */
package com.pririnex.cwkj.player

import android.content.Context
import android.graphics.Color
import android.view.TextureView
import android.widget.FrameLayout
import androidx.media3.common.text.CueGroup

/**
 * 内嵌播放器根视图：[TextureView] 负责把 Media3 解码后的帧渲染出来，
 * [SubtitleCueView] 叠在画面之上代绘字幕 cue。
 */
class PlayerSurfaceContainer(context: Context) : FrameLayout(context), PlayerViewHost {

    override val textureView: TextureView = TextureView(context)
    val subtitleView: SubtitleCueView = SubtitleCueView(context)

    /** 视频宽高比，0 表示未知（此时画面铺满容器）。 */
    private var aspectRatio = 0f

    init {
        setBackgroundColor(Color.BLACK)
        addView(textureView, LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
        ))
        // Added after the TextureView so the subtitle view draws on top of the video.
        addView(subtitleView, LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
        ))
    }

    /**
     * 分离位图 cue 与文本 cue，并把文本行拆成主、副两层字幕。
     */
    fun setCues(group: CueGroup) {
        val bitmapCues = mutableListOf<SubtitleCueView.BitmapCue>()
        val textLines = mutableListOf<String>()
        for (cue in group.cues) {
            if (cue.bitmap != null) {
                bitmapCues.add(
                    SubtitleCueView.BitmapCue(
                        bitmap = cue.bitmap!!,
                        heightFraction = cue.bitmapHeight,
                        positionFraction = cue.position,
                        positionAnchor = cue.positionAnchor,
                        lineFraction = cue.line,
                        lineType = cue.lineType,
                    ),
                )
            } else {
                // A cue with neither a bitmap nor text is dropped; multi-line text is split so
                // each line is ranked on its own.
                val text = cue.text ?: continue
                for (line in text.split('\n')) textLines.add(line)
            }
        }
        // 逐行 trim 并丢弃空行
        val lines = textLines.map { it.trim() }.filter { it.isNotEmpty() }

        val layers: SubtitleDisplayLayers.Layers? = when {
            lines.isEmpty() -> null
            // 单行字幕：整行作为主字
            lines.size == 1 -> SubtitleDisplayLayers.Layers(lines[0], secondary = null)
            else -> {
                // 两行及以上：以第一条含 CJK 字符的行为主字（没有则取首行），其余行合并为副字，中间留一空格。
                val cjkIndex = lines.indexOfFirst { SubtitleDisplayLayers.cjkPattern.containsMatchIn(it) }
                val primaryIndex = if (cjkIndex >= 0) cjkIndex else 0
                // Example: lines "Hello", "你好", "World" give cjkIndex 1, so primary is "你好" and
                // secondary is "Hello World".
                val secondary = lines.filterIndexed { i, _ -> i != primaryIndex }
                    .joinToString(separator = " ")
                    .ifEmpty { null }
                SubtitleDisplayLayers.Layers(lines[primaryIndex], secondary)
            }
        }

        subtitleView.primaryText = layers?.primary
        subtitleView.secondaryText = layers?.secondary
        subtitleView.cues = bitmapCues
        // Clearing the layouts and layoutsReady makes the next onDraw rebuild both text layouts for
        // the new text.
        subtitleView.primaryLayout = null
        subtitleView.secondaryLayout = null
        subtitleView.layoutsReady = false
        subtitleView.invalidate()
    }

    /**
     * 按视频宽高更新宽高比；宽或高不为正时清除比例。
     */
    fun setVideoSize(width: Int, height: Int) {
        val ratio = if (width > 0 && height > 0) width.toFloat() / height else 0f
        // An unchanged ratio returns early, so repeated reports of the same size trigger no
        // relayout.
        if (ratio == aspectRatio) return
        aspectRatio = ratio
        requestLayout()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val containerWidth = right - left
        val containerHeight = bottom - top
        var videoWidth = containerWidth
        var videoHeight = containerHeight
        if (aspectRatio > 0 && containerWidth > 0 && containerHeight > 0) {
            // Example: a 1080x1920 container with ratio 16/9 gives fitByHeight 607, so the video
            // is 1080x607 with offsetY 656. A 1920x1080 container with ratio 4/3 gives fitByHeight
            // 1440 > 1080, so the width becomes about 1440 with offsetX about 240.
            val fitByHeight = (containerWidth / aspectRatio).toInt()
            if (fitByHeight <= containerHeight) {
                videoHeight = fitByHeight
            } else {
                videoWidth = (containerHeight * aspectRatio).toInt()
            }
        }
        val offsetX = (containerWidth - videoWidth) / 2
        val offsetY = (containerHeight - videoHeight) / 2
        textureView.layout(offsetX, offsetY, offsetX + videoWidth, offsetY + videoHeight)
        subtitleView.layout(0, 0, containerWidth, containerHeight)
    }
}
