/*
 * Runs one transcription of audioPath between startMs and endMs on bridge.engine. Segments go to
 * an AsrSegmentSink and progress goes to a ProgressCallback, both tied to the bridge. The outcome
 * becomes one map: type done with the segment count and elapsed time, the bridge's cancelledError
 * map, or type error with a code and message. The map is then posted as an EventMessage with kind
 * 5.
 */
package app.subtitle.worker;

import android.util.Log;

import app.collections.MapBuilder;
import app.common.ProgressCallback;
import dispatch.EventMessage;
import app.tuple.KeyValue;

import com.pririnex.cwkj.subtitle.asr.AsrAudioDecoder;
import com.pririnex.cwkj.subtitle.asr.SubtitleAsrBridge;
import com.pririnex.cwkj.subtitle.asr.SubtitleAsrEngine;
import com.pririnex.cwkj.subtitle.asr.WhisperAsrRecognizer;

import java.util.Map;

/**
 * 识别任务。完成 / 取消 / 错误一律落成终态事件 map，
 * 清除 busy 标志后经 mainHandler 投递。
 */
public final class AsrRunTask implements Runnable {
    public final SubtitleAsrBridge bridge;
    public final String audioPath;
    public final long startMs;
    public final long endMs;
    public final float maxSpeechSec;
    public final float rollbackSec;
    public final String vadModelPath;
    public final float pinLanguageAfterSec;

    public AsrRunTask(SubtitleAsrBridge bridge, String audioPath, long startMs, long endMs,
                      float maxSpeechSec, float rollbackSec, String vadModelPath, float pinLanguageAfterSec) {
        this.bridge = bridge;
        this.audioPath = audioPath;
        this.startMs = startMs;
        this.endMs = endMs;
        this.maxSpeechSec = maxSpeechSec;
        this.rollbackSec = rollbackSec;
        this.vadModelPath = vadModelPath;
        this.pinLanguageAfterSec = pinLanguageAfterSec;
    }

    @Override
    public final void run() {
        // Wall-clock start, so elapsedMs covers the whole transcribe call, including its segment
        // and progress callbacks.
        long startAt = System.currentTimeMillis();
        Map<String, Object> finalMap;
        try {
            SubtitleAsrEngine.Summary summary = bridge.engine.transcribe(
                    audioPath, startMs, endMs,
                    maxSpeechSec, rollbackSec, vadModelPath, pinLanguageAfterSec,
                    new AsrSegmentSink(bridge),
                    new ProgressCallback(2, bridge));
            finalMap = MapBuilder.of(
                    new KeyValue("type", "done"),
                    new KeyValue("segments", summary.segmentCount),
                    new KeyValue("elapsedMs", System.currentTimeMillis() - startAt));
        } catch (SubtitleAsrEngine.Cancelled ignored) {
            // Cancellation from the engine or from the decoder gives the same cancelledError map
            // and is not logged.
            finalMap = SubtitleAsrBridge.cancelledError();
        } catch (AsrAudioDecoder.Cancelled ignored) {
            finalMap = SubtitleAsrBridge.cancelledError();
        } catch (Throwable e) {
            Log.w("SubtitleAsrBridge", "asr run failed: " + e.getClass().getSimpleName(), e);
            String code;
            // The engine, decoder and recognizer types are tested before IllegalArgumentException;
            // anything unrecognized falls back to ASR_INFERENCE_FAILED, the same code as
            // InferenceException.
            if (e instanceof SubtitleAsrEngine.NotPrepared) {
                code = "ASR_MODEL_LOAD_FAILED";
            } else if (e instanceof AsrAudioDecoder.DecodeException) {
                code = "ASR_DECODE_FAILED";
            } else if (e instanceof WhisperAsrRecognizer.InferenceException) {
                code = "ASR_INFERENCE_FAILED";
            } else if (e instanceof IllegalArgumentException) {
                code = "INVALID_ARGUMENT";
            } else {
                code = "ASR_INFERENCE_FAILED";
            }
            String msg = e.getMessage();
            // A null message is replaced with a fixed fallback text, so the error map always
            // carries a non-null message.
            if (msg == null) {
                msg = "识别失败";
            }
            finalMap = MapBuilder.of(
                    new KeyValue("type", "error"),
                    new KeyValue("code", code),
                    new KeyValue("message", msg));
        } finally {
            // This runs on every path; if building the map in a catch block throws, busy is still
            // cleared, but the exception leaves run and nothing is posted.
            bridge.busy = false;
        }
        // The post comes after busy is cleared, so the flag is already false when the handler
        // delivers the event.
        bridge.mainHandler.post(new EventMessage(5, bridge, finalMap));
    }
}
