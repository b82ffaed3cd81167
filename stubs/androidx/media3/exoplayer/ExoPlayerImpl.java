// Stand-in for media3's ExoPlayer (Google's repository only), plain: decodes nothing, emits no cues;
// IDLE -> BUFFERING -> READY (ENDED at a known end), clock-driven position, a TEXT group per subtitle.
package androidx.media3.exoplayer;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.TextureView;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

final class ExoPlayerImpl implements ExoPlayer {
    private final Handler handler;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable loaded = this::onLoaded;
    private final Runnable reachedEnd = this::onReachedEnd;

    private MediaItem mediaItem;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private boolean released;
    /** Position at positionRealtimeMs; while playing it moves on with the clock from there. */
    private long positionMs;
    private long positionRealtimeMs;
    private long durationMs = C.TIME_UNSET;
    private VideoSize videoSize = VideoSize.UNKNOWN;
    private List<TrackGroup> trackGroups = new ArrayList<>();
    private Tracks tracks = Tracks.EMPTY;
    private TrackSelectionParameters parameters = TrackSelectionParameters.DEFAULT;
    private TextureView textureView;

    ExoPlayerImpl(Looper looper) {
        this.handler = new Handler(looper);
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void setMediaItem(MediaItem mediaItem) {
        this.mediaItem = mediaItem;
        handler.removeCallbacks(loaded);
        change(() -> {
            positionMs = 0;
            durationMs = C.TIME_UNSET;
        });
        setTracks(new ArrayList<>());
        if (playbackState != STATE_IDLE) {
            startLoading();
        }
    }

    @Override
    public void prepare() {
        // Without a media item, prepare stays IDLE here, while media3 moves a player with an empty
        // playlist to ENDED.
        if (playbackState == STATE_IDLE && mediaItem != null && !released) {
            startLoading();
        }
    }

    @Override
    public void play() {
        change(() -> playWhenReady = true);
    }

    @Override
    public void pause() {
        change(() -> playWhenReady = false);
    }

    @Override
    public void seekTo(long positionMs) {
        change(() -> {
            long target = Math.max(0, positionMs);
            this.positionMs = durationMs == C.TIME_UNSET ? target : Math.min(target, durationMs);
            if (playbackState == STATE_ENDED && this.positionMs < durationMs) {
                // A seek from ENDED goes straight to READY here, without the BUFFERING state
                // media3 reports first.
                setState(STATE_READY);
            }
        });
    }

    @Override
    public void release() {
        released = true;
        handler.removeCallbacks(loaded);
        handler.removeCallbacks(reachedEnd);
        listeners.clear();
        playbackState = STATE_IDLE;
        textureView = null;
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public boolean isPlaying() {
        return playbackState == STATE_READY && playWhenReady;
    }

    @Override
    public long getCurrentPosition() {
        if (!isPlaying()) {
            return positionMs;
        }
        // Unlike media3, whose position follows what is actually rendered, nothing here is decoded
        // to hold it back.
        long position = positionMs + SystemClock.elapsedRealtime() - positionRealtimeMs;
        return durationMs == C.TIME_UNSET ? position : Math.min(position, durationMs);
    }

    @Override
    public long getDuration() {
        return durationMs;
    }

    @Override
    public long getBufferedPosition() {
        // Once the duration is known, all of it counts as buffered here, unlike media3, which
        // reports how far loading has got.
        return durationMs == C.TIME_UNSET ? getCurrentPosition() : durationMs;
    }

    @Override
    public VideoSize getVideoSize() {
        return videoSize;
    }

    @Override
    public Tracks getCurrentTracks() {
        return tracks;
    }

    @Override
    public TrackSelectionParameters getTrackSelectionParameters() {
        return parameters;
    }

    @Override
    public void setTrackSelectionParameters(TrackSelectionParameters parameters) {
        this.parameters = parameters;
        setTracks(trackGroups);
    }

    @Override
    public void setVideoTextureView(TextureView textureView) {
        // The view is only kept and nothing is drawn to it, unlike media3, which renders video
        // onto it.
        this.textureView = textureView;
    }

    @Override
    public void clearVideoTextureView(TextureView textureView) {
        if (this.textureView == textureView) {
            this.textureView = null;
        }
    }

    private void startLoading() {
        change(() -> setState(STATE_BUFFERING));
        handler.removeCallbacks(loaded);
        handler.post(loaded);
    }

    /** Loading finished: reads what the host knows of the media and becomes READY, or fails. */
    private void onLoaded() {
        if (released || mediaItem == null) {
            return;
        }
        Uri uri = mediaItem.uri;
        // Only a missing local file fails loading here; other URIs become READY even when
        // unreadable, unlike media3, which reports load errors.
        if ("file".equals(uri.getScheme()) && !new File(uri.getPath()).isFile()) {
            change(() -> setState(STATE_IDLE));
            PlaybackException error =
                    new PlaybackException("file not found: " + uri, null, PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND);
            notifyListeners(l -> l.onPlayerError(error));
            return;
        }
        readMetadata(uri);
        // Only side-loaded subtitles get track groups here; the media's own video and audio
        // tracks, which media3 lists, never appear.
        List<TrackGroup> groups = new ArrayList<>();
        for (MediaItem.SubtitleConfiguration config : mediaItem.subtitleConfigurations) {
            // Side-loaded subtitles are parsed into cues while loading, so the sample type is the cue
            // format and the file's own type travels in codecs.
            Format format = new Format.Builder()
                    .setId(config.id)
                    .setSampleMimeType(MimeTypes.APPLICATION_MEDIA3_CUES)
                    .setCodecs(config.mimeType)
                    .setLanguage(config.language)
                    .setLabel(config.label)
                    .build();
            groups.add(new TrackGroup(C.TRACK_TYPE_TEXT, format));
        }
        // The new media's tracks are reported even when they look like the last ones.
        if (!setTracks(groups)) {
            Tracks current = tracks;
            notifyListeners(l -> l.onTracksChanged(current));
        }
        if (videoSize.width > 0 && videoSize.height > 0) {
            VideoSize size = videoSize;
            notifyListeners(l -> l.onVideoSizeChanged(size));
        }
        change(() -> {
            if (durationMs != C.TIME_UNSET) {
                positionMs = Math.min(positionMs, durationMs);
            }
            setState(STATE_READY);
        });
    }

    /** Duration and picture size as the Android host reports them; unknown when it cannot tell. */
    private void readMetadata(Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if ("file".equals(uri.getScheme())) {
                retriever.setDataSource(uri.getPath());
            } else {
                retriever.setDataSource(uri.toString(), new HashMap<>());
            }
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            durationMs = duration != null ? Long.parseLong(duration) : C.TIME_UNSET;
            videoSize = width != null && height != null
                    ? new VideoSize(Integer.parseInt(width), Integer.parseInt(height))
                    : VideoSize.UNKNOWN;
        } catch (RuntimeException e) {
            durationMs = C.TIME_UNSET;
            videoSize = VideoSize.UNKNOWN;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // Nothing is held after a failed read.
            }
        }
    }

    private void onReachedEnd() {
        change(() -> {
            positionMs = durationMs;
            setState(STATE_ENDED);
        });
    }

    /** Applies a change with the position frozen at now, then tells listeners what moved. */
    private void change(Runnable update) {
        if (released) {
            return;
        }
        boolean wasPlaying = isPlaying();
        positionMs = getCurrentPosition();
        positionRealtimeMs = SystemClock.elapsedRealtime();
        update.run();
        boolean playing = isPlaying();
        if (wasPlaying != playing) {
            notifyListeners(l -> l.onIsPlayingChanged(playing));
        }
        handler.removeCallbacks(reachedEnd);
        if (playing && durationMs != C.TIME_UNSET) {
            handler.postDelayed(reachedEnd, Math.max(0, durationMs - positionMs));
        }
    }

    private void setState(int state) {
        if (playbackState != state) {
            playbackState = state;
            notifyListeners(l -> l.onPlaybackStateChanged(state));
        }
    }

    /**
     * Selects text tracks by the parameters: none while the type is disabled, else the overridden one.
     * Tells listeners and returns true when the selection changed.
     */
    private boolean setTracks(List<TrackGroup> groups) {
        trackGroups = groups;
        List<Tracks.Group> list = new ArrayList<>();
        for (TrackGroup group : groups) {
            boolean[] selected = new boolean[group.length];
            // Groups match by object identity here, as this TrackGroup has no equals, so overrides
            // for earlier groups never apply to new ones; media3's TrackGroup compares id and
            // formats.
            TrackSelectionOverride override = parameters.overrides.get(group);
            if (!parameters.disabledTrackTypes.contains(group.type) && override != null
                    && override.trackIndex >= 0 && override.trackIndex < group.length) {
                selected[override.trackIndex] = true;
            }
            list.add(new Tracks.Group(group, selected));
        }
        Tracks previous = tracks;
        tracks = new Tracks(list);
        if (sameSelection(previous, tracks)) {
            return false;
        }
        Tracks current = tracks;
        notifyListeners(l -> l.onTracksChanged(current));
        return true;
    }

    private static boolean sameSelection(Tracks a, Tracks b) {
        if (a.getGroups().size() != b.getGroups().size()) {
            return false;
        }
        for (int i = 0; i < a.getGroups().size(); i++) {
            Tracks.Group ga = a.getGroups().get(i);
            Tracks.Group gb = b.getGroups().get(i);
            if (ga.getMediaTrackGroup() != gb.getMediaTrackGroup()) {
                return false;
            }
            for (int t = 0; t < ga.length; t++) {
                if (ga.isTrackSelected(t) != gb.isTrackSelected(t)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Calls the listeners later on the player's looper, skipping any removed or released by then. */
    private void notifyListeners(Consumer<Listener> event) {
        List<Listener> snapshot = new ArrayList<>(listeners);
        // Listeners run on a later looper turn here, whereas media3 calls them before the player
        // method returns.
        handler.post(() -> {
            for (Listener listener : snapshot) {
                if (!released && listeners.contains(listener)) {
                    event.accept(listener);
                }
            }
        });
    }
}
