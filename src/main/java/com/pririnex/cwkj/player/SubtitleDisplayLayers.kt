package com.pririnex.cwkj.player

/**
 * 双层字幕的定义：含 CJK 字符的行作主字，其余行合并为副字。
 */
internal object SubtitleDisplayLayers {
    /** 假名、CJK 统一汉字（含扩展 A）与韩文音节的 Unicode 区段。 */
    val cjkPattern = Regex("[\\u3040-\\u30FF\\u3400-\\u4DBF\\u4E00-\\u9FFF\\uAC00-\\uD7AF]")

    /**
     * secondary is null when only one non-empty line exists.
     */
    data class Layers(val primary: String, val secondary: String?)
}
