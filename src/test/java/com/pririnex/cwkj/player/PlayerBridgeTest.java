package com.pririnex.cwkj.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import com.pririnex.cwkj.FlutterHost;
import com.pririnex.cwkj.MainActivity;
import io.flutter.plugin.platform.PlatformView;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerBridgeTest {
    private static final String CHANNEL = "com.pririnex.cwkj/player";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private FlutterHost host;
    private List<Object> events;
    private String video;

    @Before
    public void setUp() throws Exception {
        host = FlutterHost.start();
        events = host.listen("com.pririnex.cwkj/player_events");
        video = folder.newFile("movie.mkv").getPath();
        Files.write(new File(folder.getRoot(), "movie.srt").toPath(), "1\n00:00:01,000 --> 00:00:02,000\n你好\n".getBytes("UTF-8"));
    }

    @After
    public void tearDown() {
        host.destroy();
    }

    private FlutterHost.Reply call(String method, Object... args) {
        return host.await(host.call(CHANNEL, method, FlutterHost.args(args)));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> open(boolean autoplay) {
        Map<String, Object> sub = FlutterHost.args("path", new File(folder.getRoot(), "movie.srt").getPath(), "label", "中文");
        FlutterHost.Reply r = call("open", "playerId", "p1", "path", video, "autoplay", autoplay,
                "subtitles", Collections.singletonList(sub));
        assertNull(r.toString(), r.code);
        host.idle();
        return (Map<String, Object>) r.value;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> state() {
        return (Map<String, Object>) call("getState", "playerId", "p1").value;
    }

    /** Payloads of the events of one type sent for p1, oldest first. */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> payloads(String type) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object e : events) {
            Map<String, Object> event = (Map<String, Object>) e;
            if (type.equals(event.get("type")) && "p1".equals(event.get("playerId"))) {
                out.add((Map<String, Object>) event.get("payload"));
            }
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> lastSubtitleTrack() {
        List<Map<String, Object>> tracks = payloads("tracks");
        List<Object> list = (List<Object>) tracks.get(tracks.size() - 1).get("tracks");
        assertEquals(1, list.size());
        return (Map<String, Object>) list.get(0);
    }

    @Test
    public void openSendsStateAndTracksEventsWithTheSideLoadedSubtitle() {
        Map<String, Object> opened = open(true);
        assertNotNull(opened.get("state"));
        List<Map<String, Object>> states = payloads("state");
        assertEquals("playing", states.get(states.size() - 1).get("state"));
        Map<String, Object> track = lastSubtitleTrack();
        assertEquals("ext:0", track.get("id"));
        assertEquals("srt", track.get("format"));
        assertEquals("external", track.get("source"));
        assertEquals("中文", track.get("label"));
        assertEquals(false, track.get("isSelected"));
    }

    @Test
    public void playPauseAndSeekChangeTheState() {
        open(false);
        assertEquals("paused", state().get("state"));
        call("play", "playerId", "p1");
        assertEquals("playing", state().get("state"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        long played = ((Number) state().get("positionMillis")).longValue();
        assertTrue("position " + played, played >= 2000);
        call("pause", "playerId", "p1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Map<String, Object> paused = state();
        assertEquals("paused", paused.get("state"));
        assertEquals(played, ((Number) paused.get("positionMillis")).longValue());
        call("seek", "playerId", "p1", "positionMillis", 60_000);
        assertEquals(60_000L, ((Number) state().get("positionMillis")).longValue());
    }

    @Test
    public void selectAndDisableSubtitlesChangeTheSelectedSubtitle() {
        open(false);
        assertNull(call("selectSubtitle", "playerId", "p1", "trackId", "ext:0").code);
        host.idle();
        assertEquals("ext:0", state().get("selectedSubtitleId"));
        assertEquals(true, lastSubtitleTrack().get("isSelected"));
        assertNull(call("disableSubtitles", "playerId", "p1").code);
        host.idle();
        assertNull(state().get("selectedSubtitleId"));
        assertEquals(false, lastSubtitleTrack().get("isSelected"));
        assertEquals("INVALID_ARGUMENT", call("selectSubtitle", "playerId", "p1", "trackId", "t:5:0").code);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void setVolumeIsReadBackByGetVolume() {
        Map<String, Object> set = (Map<String, Object>) call("setVolume", "volumePercent", 50).value;
        int max = (Integer) set.get("maxVolume");
        double expected = Math.round(0.5 * max) * 100.0 / max;
        assertEquals(expected, (Double) set.get("volume"), 1e-9);
        Map<String, Object> got = (Map<String, Object>) call("getVolume").value;
        assertEquals(expected, (Double) got.get("volume"), 1e-9);
    }

    @Test
    public void errorsCarryTheirCodes() {
        FlutterHost.Reply missing = call("open", "playerId", "p1", "path", new File(folder.getRoot(), "gone.mkv").getPath());
        assertEquals("PLAYER_UNSUPPORTED", missing.code);
        assertEquals("open", ((Map<?, ?>) missing.details).get("method"));
        assertEquals("INVALID_ARGUMENT", call("rewind", "playerId", "p1").code);
        assertEquals("PLAYER_FAILED", call("play", "playerId", "nobody").code);
        assertEquals("INVALID_ARGUMENT", call("open", "path", video).code);
    }

    @Test
    public void platformViewShowsThePlayerAndDrawsCues() throws Exception {
        PlatformView view = host.engine.getPlatformViewsController()
                .createView(host.activity, "com.pririnex.cwkj/player_view", 1, FlutterHost.args("playerId", "p1"));
        open(true);
        java.lang.reflect.Field field = MainActivity.class.getDeclaredField("playerBridge");
        field.setAccessible(true);
        Media3PlayerController controller = ((PlayerBridge) field.get(host.activity)).getControllerRegistry().getControllers().get("p1");
        PlayerSurfaceContainer container = (PlayerSurfaceContainer) view.getView();
        assertSame(container, controller.getSurfaceContainer());

        Cue cue = new Cue.Builder().setText("Hello\n你好").build();
        controller.getListener().onCues(new CueGroup(Collections.singletonList(cue), 0));
        container.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        container.layout(0, 0, 1280, 720);
        SubtitleCueView cues = container.getSubtitleView();
        cues.draw(new Canvas(Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)));
        assertEquals("你好", cues.getPrimaryLayout().getText().toString());
        assertEquals("Hello", cues.getSecondaryLayout().getText().toString());

        host.engine.getPlatformViewsController().disposeView(1);
        assertNull(controller.getSurfaceContainer());
        assertFalse(controller.getReleased());
    }
}
