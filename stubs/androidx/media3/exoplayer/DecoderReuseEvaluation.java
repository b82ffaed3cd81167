// Stand-in for media3's DecoderReuseEvaluation (Google's repository only): named by DispatchTask
// kind 8 only, so it holds nothing.
package androidx.media3.exoplayer;

public final class DecoderReuseEvaluation {
}
