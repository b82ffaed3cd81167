/*
 * Opens the system document picker for Dart and keeps the call open: the MethodChannel result and
 * the target directory wait in pendingResult and pendingDirectory until the activity result
 * answers them. There is one pending slot, so a second pickSubtitleFile before the first is
 * answered replaces the stored result and directory.
 */
package com.pririnex.cwkj.device

import android.app.Activity
import android.content.Intent
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

/**
 * MethodChannel `com.pririnex.cwkj/device_file`：打开系统文件选择器挑一个字幕文件；
 * 选择结果由 MainActivity.onActivityResult（请求码 4102）复制进 [pendingDirectory] 并回复 [pendingResult]。
 */
class DeviceFileBridge(
    val activity: Activity,
    messenger: BinaryMessenger,
) : MethodChannel.MethodCallHandler {
    val channel = MethodChannel(messenger, "com.pririnex.cwkj/device_file")
    var pendingResult: MethodChannel.Result? = null
    var pendingDirectory: File? = null

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "pickSubtitleFile" -> {
                pendingResult = result
                // A missing directory is answered by onActivityResult as SUBTITLE_PICK_UNAVAILABLE.
                pendingDirectory = call.argument<String>("directory")?.takeIf { it.isNotBlank() }?.let(::File)
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*")
                try {
                    activity.startActivityForResult(intent, PICK_SUBTITLE_REQUEST)
                } catch (error: Exception) {
                    // The slot is cleared, so a later activity result cannot answer this call a
                    // second time.
                    pendingResult = null
                    pendingDirectory = null
                    result.error("SUBTITLE_PICK_UNAVAILABLE", error.message ?: "无法打开系统文件选择器", null)
                }
            }
            else -> result.notImplemented()
        }
    }

    companion object {
        const val PICK_SUBTITLE_REQUEST = 4102
        val subtitleExtensions = setOf("srt", "ass", "ssa", "vtt")

        /** [name] in [dir], or "a (1).srt", "a (2).srt", … when it is taken. */
        fun uniqueFile(dir: File, name: String): File {
            var file = File(dir, name)
            val base = name.substringBeforeLast('.')
            // For example, a taken "a.srt" gives base "a" and extension ".srt", so "a (1).srt" is
            // tried next; a name without a dot keeps no extension, so "notes" becomes "notes (1)".
            val extension = name.substringAfterLast('.', "").let { if (it.isEmpty()) "" else ".$it" }
            var number = 1
            while (file.exists()) {
                file = File(dir, "$base ($number)$extension")
                number++
            }
            return file
        }
    }
}
