/*
 * Does the game engine's part, and no more: creates MPMP for the game's Activity, drives it as the
 * engine's scripts do and prints what the native side received. Robolectric is the Android host and
 * its MediaPlayer the decoder. Started as
 *   mvn -q test -Dtest=UnityHostExample -Dmpmp.clips=<path>[,<path>...] [-Dmpmp.obb=<zip>]
 * with the bundled asset clip when mpmp.clips is not given.
 */
package org.torravik.media.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.torravik.libmpmp.ShadowMPMP;
import org.torravik.media.MPMP;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Replays the engine's calls in one Robolectric test, printing results rather than asserting them;
 * each clip path gets its own MPMP.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * Set by the create listener to the shadow of the newest MediaPlayer, which the checks after
     * Load read.
     */
    private ShadowMediaPlayer decoder;

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        // Every source reports 120000 ms with no preparation delay, so the duration prints as 120
        // s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> {
            decoder = shadow;
            // Like a device's decoder, refuse calls in states that don't allow them.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        });
        // Builds the decoder's source string from up to 16 bytes read at the offset; a failed read
        // is printed and leaves the string shorter.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            ByteBuffer bytes = ByteBuffer.allocate(16);
            try {
                new FileInputStream(fd).getChannel().read(bytes, offset);
            } catch (IOException e) {
                System.out.println("decoder could not read: " + e);
            }
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < bytes.position(); i++) {
                // The mask lifts the signed byte into 0 to 255, so byte -1 becomes 255, fails the
                // printable test and prints as a dot.
                char c = (char) (bytes.get(i) & 0xff);
                text.append(c >= ' ' && c < 127 ? c : '.');
            }
            System.out.println("decoder got bytes at offset " + offset + ": " + text);
            return text.toString();
        });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String obb = System.getProperty("mpmp.obb");

        // Without mpmp.clips only the bundled asset clip.mp4 runs.
        for (String path : System.getProperty("mpmp.clips", "clip.mp4").split(",")) {
            System.out.println("=== " + path);
            MPMP player = new MPMP(activity);
            if (obb != null) {
                player.SetOBBPath(obb);
            }
            player.SetAutoPlay(true);
            player.Initialize();
            player.SetVolume(0.8f);
            player.SetBalance(-0.5f);
            player.SetLooping(false);
            // Catching lets a failing path be printed while the remaining clips still run.
            try {
                player.Load(path);
            } catch (RuntimeException e) {
                System.out.println("Load threw " + e);
            }
            if (decoder.getSourceUri() != null) {
                System.out.println("decoder got URI: " + decoder.getSourceUri());
            }
            // Delivers the queued preparation callbacks so auto-play can start.
            idle();
            // Signals a new frame; per the tests the first Draw after it latches the frame and the
            // second only redraws.
            player.onFrameAvailable(null);
            player.Draw();
            player.Draw();
            player.UpdateTextureSize();
            // The seek is a fraction of the duration: 0.5 of 120 s asks for 60000 ms, which the
            // idle completes.
            player.SeekTo(0.5f);
            idle();
            System.out.println("duration " + player.GetDuration() + " s, position " + player.GetCurrentPosition()
                    + ", playing " + player.IsPlaying());
            player.Pause();
            System.out.println("paused " + player.IsPaused());
            // Destroying first means the native record is complete when it is read below.
            player.Destroy();

            ShadowMPMP nativeSide = Shadow.extract(player);
            List<MPMP.Events> events = new ArrayList<>();
            // Maps each recorded number to every Events constant with that value, dropping numbers
            // no constant has.
            for (int event : nativeSide.events) {
                for (MPMP.Events known : MPMP.Events.values()) {
                    if (known.getValue() == event) {
                        events.add(known);
                    }
                }
            }
            System.out.println("events " + events + ", draws " + nativeSide.draws);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
