/*
 * Runs one of several deferred actions on an untyped target, chosen by an integer kind, so a
 * single Runnable class can be scheduled for many jobs. The target is cast to the type that each
 * kind expects, so a kind paired with the wrong target fails with ClassCastException when run.
 * Kinds 0 and 3 catch and log every Throwable, while the other kinds let failures propagate to
 * whatever runs the task.
 */
package app.concurrent;

import app.log.ErrorLogger;

import android.util.Log;

import androidx.core.util.Consumer;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;
import androidx.media3.exoplayer.source.ads.AdsMediaSource;
import androidx.window.area.WindowAreaControllerImpl;
import androidx.window.area.WindowAreaPresentationSessionCallback;
import androidx.window.area.WindowAreaSessionCallback;
import androidx.window.layout.adapter.extensions.ExtensionWindowBackendApi0;

import com.pririnex.cwkj.mt.MtEngineBridge;
import com.pririnex.cwkj.player.Media3PlayerController;
import com.pririnex.cwkj.subtitle.asr.SubtitleAsrBridge;
import com.pririnex.cwkj.torrent.TorrentSession;

import io.flutter.plugin.platform.PlatformViewsController;

import org.libtorrent4j.SessionManager;

public final class TaskRunner implements Runnable {
    /**
     * Selects the branch in run; values of 10 and above, and negative values, fall to the default
     * branch.
     */
    private final int kind;
    private final Object target;

    public TaskRunner(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0 :
                MtEngineBridge mtEngineBridge = (MtEngineBridge) this.target;
                try {
                    // Releases all engine state; any failure is only logged, so the task still
                    // ends normally.
                    mtEngineBridge.engine.releaseAll();
                } catch (Throwable t) {
                    ErrorLogger.log(t);
                }
                return;
            case 1 :
                Media3PlayerController media3PlayerController = (Media3PlayerController) this.target;
                // State is reported before schedulePoll is called, so if notifyState throws, no
                // further poll is scheduled from this run.
                media3PlayerController.notifyState();
                media3PlayerController.schedulePoll();
                return;
            case 2 :
                ((SubtitleAsrBridge) this.target).engine.release();
                return;
            case 3 :
                TorrentSession torrentSession = (TorrentSession) this.target;
                try {
                    // One timestamp is shared by every step of this poll, so all of them see the
                    // same time.
                    long now = System.currentTimeMillis();
                    torrentSession.metadataResolution.processWaiters(now);
                    torrentSession.downloadManager.syncTasks(now);
                    torrentSession.logDhtStats(now);
                    torrentSession.checkDht(now);
                    SessionManager sm = torrentSession.sessionManager;
                    // Persist the session state at most once every five minutes.
                    if (sm != null && now - torrentSession.startTime >= 5 * 60_000L) {
                        // startTime is reset before saving, so a save that throws still waits
                        // another full interval. For example, a poll 300000 ms after startTime
                        // saves, but one at 299999 ms does not.
                        torrentSession.startTime = now;
                        torrentSession.saveState(sm);
                    }
                } catch (Throwable t) {
                    // Any failure skips only the remaining steps of this poll, and the task
                    // returns normally.
                    Log.w("TorrentSession", "torrent poll failed", t);
                }
                return;
            // Kinds 4 to 9 and the default only pass the target to a static method on the matching
            // library class.
            case 4 :
                DefaultAnalyticsCollector.R((DefaultAnalyticsCollector) this.target);
                return;
            case 5 :
                AdsMediaSource.d((AdsMediaSource) this.target);
                return;
            case 6 :
                WindowAreaControllerImpl.b((WindowAreaPresentationSessionCallback) this.target);
                return;
            case 7 :
                WindowAreaControllerImpl.a((WindowAreaSessionCallback) this.target);
                return;
            case 8 :
                WindowAreaControllerImpl.RearDisplaySessionConsumer.b((WindowAreaControllerImpl.RearDisplaySessionConsumer) this.target);
                return;
            case 9 :
                ExtensionWindowBackendApi0.a((Consumer) this.target);
                return;
            default :
                PlatformViewsController.b((PlatformViewsController) this.target);
                return;
        }
    }
}
