// Stand-in for media3's ExoPlayer (Google's repository only): the player interface and its builder;
// the player built is a plain renderer stand-in (see ExoPlayerImpl).
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Looper;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.source.MediaSource;

public interface ExoPlayer extends Player {

    final class Builder {
        private Looper looper;

        public Builder(Context context) {
        }

        /**
         * These setters ignore their arguments, so the player gets no factory, audio focus or
         * noisy handling, unlike media3's builder.
         */
        public Builder setMediaSourceFactory(MediaSource.Factory mediaSourceFactory) {
            return this;
        }

        public Builder setLooper(Looper looper) {
            this.looper = looper;
            return this;
        }

        public Builder setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) {
            return this;
        }

        public Builder setHandleAudioBecomingNoisy(boolean handleAudioBecomingNoisy) {
            return this;
        }

        public ExoPlayer build() {
            Looper l = looper != null ? looper : (Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
            return new ExoPlayerImpl(l);
        }
    }
}
