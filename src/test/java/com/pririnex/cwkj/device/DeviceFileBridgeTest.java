/*
 * Tests pickSubtitleFile on the device_file channel. The call starts a system picker for a result,
 * the test answers that request through Robolectric's shadow activity, and the bridge then copies
 * the chosen file into the given directory or refuses it. Each test gets a fresh host and a fresh
 * temporary subtitles folder, and the host is destroyed afterwards.
 */
package com.pririnex.cwkj.device;

import static com.pririnex.cwkj.FlutterHost.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import com.pririnex.cwkj.FlutterHost;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DeviceFileBridgeTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private FlutterHost host;
    private File folder;

    @Before
    public void start() throws IOException {
        host = FlutterHost.start();
        folder = tmp.newFolder("subtitles");
    }

    @After
    public void stop() {
        host.destroy();
    }

    @Test
    public void copiesAChosenSubtitleUnderAFreeName() throws IOException {
        // A file named movie.srt is already in the target folder, so the copy has to take the next
        // free name.
        Files.writeString(new File(folder, "movie.srt").toPath(), "old");
        File chosen = new File(tmp.newFolder("picked"), "movie.srt");
        Files.writeString(chosen.toPath(), "1\n00:00:01,000 --> 00:00:02,000\nHi\n");

        FlutterHost.Reply reply = pick(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));

        // The copy is saved as "movie (1).srt", while the reply still gives the picked file's own
        // name.
        File copy = new File(folder, "movie (1).srt");
        assertEquals(Map.of("path", copy.getAbsolutePath(), "name", "movie.srt"), reply.value);
        assertEquals("1\n00:00:01,000 --> 00:00:02,000\nHi\n", Files.readString(copy.toPath(), StandardCharsets.UTF_8));
        // The file that was already there keeps its content.
        assertEquals("old", Files.readString(new File(folder, "movie.srt").toPath()));
    }

    @Test
    public void refusesOtherFilesAndAnswersNullWhenCancelled() throws IOException {
        File text = tmp.newFile("notes.txt");
        // A .txt file is refused with SUBTITLE_FILE_UNSUPPORTED, and its name is put in the error
        // details.
        FlutterHost.Reply refused = pick(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
        assertEquals("SUBTITLE_FILE_UNSUPPORTED", refused.code);
        assertEquals(Map.of("name", "notes.txt"), refused.details);

        FlutterHost.Reply cancelled = pick(Activity.RESULT_CANCELED, null);
        // Cancelling answers success with null; checking done keeps a null value from passing for
        // a reply that never came.
        assertTrue(cancelled.done);
        assertNull(cancelled.value);
        // Neither the refused pick nor the cancelled one wrote anything into the folder.
        assertEquals(0, folder.list().length);
    }

    /** Asks for a subtitle file and answers the system picker that the call opened. */
    private FlutterHost.Reply pick(int resultCode, Intent data) {
        // call idles the looper only once, so the reply is still open when the picker result is
        // delivered below.
        FlutterHost.Reply reply = host.call("com.pririnex.cwkj/device_file", "pickSubtitleFile",
                args("directory", folder.getPath()));
        ShadowActivity activity = shadowOf(host.activity);
        ShadowActivity.IntentForResult started = activity.getNextStartedActivityForResult();
        // The request code is asserted so that the result below is delivered to the same request.
        assertEquals(4102, started.requestCode);
        // Delivering the result and then idling lets the bridge finish its work, such as the copy,
        // before the reply is returned.
        activity.receiveResult(started.intent, resultCode, data);
        host.idle();
        return reply;
    }
}
