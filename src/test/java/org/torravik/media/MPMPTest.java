/*
 * Tests MPMP on Robolectric, where ShadowMPMP records what the native side is handed and
 * ShadowMediaPlayer acts as the decoder. Before each test, setUp builds a fresh Activity and
 * player, calls Initialize and captures the MediaPlayer and its shadow through the create
 * listener. Sources are compared by content: the descriptor transform reduces a descriptor and
 * offset to the first text line there, so every source a test writes holds one distinct line.
 * Tests drive the player, idle the main looper to deliver decoder callbacks, then check the
 * player's state, the decoder's state and the ordered event numbers.
 */
package org.torravik.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.torravik.libmpmp.ShadowMPMP;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MPMPTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity activity;
    private MPMP player;
    private ShadowMPMP nativeSide;
    /**
     * Set by the create listener on every creation, so mediaPlayer and decoder refer to the newest
     * MediaPlayer.
     */
    private MediaPlayer mediaPlayer;
    private ShadowMediaPlayer decoder;

    @Before
    public void setUp() {
        // A fixed 120000 ms duration with no preparation delay makes the numbers exact:
        // SeekTo(0.25) lands at 30000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
        DataSource.setFileDescriptorTransform(MPMPTest::firstLine);
        ShadowMediaPlayer.setCreateListener((created, shadow) -> {
            mediaPlayer = created;
            decoder = shadow;
        });
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        player = new MPMP(activity);
        nativeSide = Shadow.extract(player);
        player.Initialize();
    }

    /** The decoder's source for a file descriptor: the first line of text at the offset it was handed. */
    private static String firstLine(FileDescriptor fd, long offset) {
        ByteBuffer bytes = ByteBuffer.allocate(64);
        try {
            // The positional read leaves the channel position alone and advances the buffer by the
            // bytes read, which bounds the decode below.
            new FileInputStream(fd).getChannel().read(bytes, offset);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Only the bytes read are decoded and the text is cut at the first newline, so obb clip
        // followed by a newline at a stored entry's offset gives obb clip.
        return new String(bytes.array(), 0, bytes.position(), StandardCharsets.UTF_8).split("\n")[0];
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The expected text goes through toDataSource, the same form the decoder keeps, so a URL
     * string compares as itself.
     */
    private void assertSource(String expected) {
        assertEquals(DataSource.toDataSource(expected), decoder.getDataSource());
    }

    /** Loads the bundled asset, lets it auto-play and forgets the events sent so far. */
    private void play() {
        player.Load("clip.mp4");
        idle();
        nativeSide.events.clear();
    }

    @Test
    public void newPlayersTakeTheNextIdAndAreRegistered() {
        // An id is taken at construction without an Activity; the Activity is supplied before
        // Initialize.
        MPMP second = new MPMP(null);
        assertTrue(player.GetId() >= 1);
        // Ids follow construction order, and NativeNewMediaPlayer registers each player in
        // ShadowMPMP.players under its id.
        assertEquals(player.GetId() + 1, second.GetId());
        assertSame(second, ShadowMPMP.players.get(second.GetId()));
        second.SetUnityActivity(activity);
        second.Initialize();
        second.Load("clip.mp4");
        assertSource("MPMP asset clip");
    }

    @Test
    public void initializeTakesTheTextureOnce() {
        int texture = nativeSide.texture;
        // The texture comes from a counter shared by every player in the run, so only its being
        // positive is fixed.
        assertTrue(texture > 0);
        player.Initialize();
        assertTrue(player.IsInitialized());
        // A second Initialize must not reach NativeInitGLComponents, which would hand out the next
        // counter value.
        assertEquals(texture, nativeSide.texture);
    }

    @Test
    public void loadReachesEachSource() throws IOException {
        File clip = folder.newFile("clip.mp4");
        Files.writeString(clip.toPath(), "file clip\n");
        player.Load("file://" + clip.getPath());
        assertSource("file clip");
        File jarClip = folder.newFile("jar.mp4");
        Files.writeString(jarClip.toPath(), "jar clip\n");
        player.Load("file:///jar:file:" + jarClip.getPath());
        assertSource("jar clip");

        File obb = folder.newFile("main.obb");
        byte[] data = "obb clip\n".getBytes(StandardCharsets.UTF_8);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            // A deflated entry first puts the stored entry's data past the zip's start, so the
            // offset handed to the decoder is really checked.
            zip.putNextEntry(new ZipEntry("assets/other.mp4"));
            zip.write("deflated clip\n".getBytes(StandardCharsets.UTF_8));
            ZipEntry entry = new ZipEntry("assets/movie.mp4");
            CRC32 crc = new CRC32();
            crc.update(data);
            // ZipOutputStream needs size and CRC ahead of a stored entry, and only stored entries
            // can be handed out as a byte range.
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(data.length);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(data);
        }
        // Set before the load from the expansion directory, which is expected to read
        // assets/movie.mp4 from this zip.
        player.SetOBBPath(obb.getPath());
        player.Load("/storage/emulated/0/Android/obb/org.game/movie.mp4");
        assertSource("obb clip");

        player.Load("http://media.test/clip.mp4");
        assertSource("http://media.test/clip.mp4");
        player.Load("clip.mp4");
        assertSource("MPMP asset clip");
        // Five loads with no idle between them: each sends event 0 once and no later event
        // arrives.
        assertEquals(Collections.nCopies(5, 0), nativeSide.events);
    }

    @Test
    public void missingSourcesSendNoLoad() {
        // As on a device, the decoder refuses to prepare without a source.
        decoder.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        player.Load("file:///nowhere/clip.mp4");
        // This zip path names a file that does not exist, and nowhere.mp4 is no bundled asset.
        player.SetOBBPath(new File(folder.getRoot(), "none.obb").getPath());
        player.Load("/storage/emulated/0/Android/obb/org.game/movie.mp4");
        player.Load("nowhere.mp4");
        idle();
        assertTrue(nativeSide.events.isEmpty());
        assertEquals(MPMP.State.IDLE, player.getState());
    }

    @Test
    public void autoPlayStartsWhenPreparedBeforeLoaded() {
        player.Load("clip.mp4");
        idle();
        // Load sends 0 and idling adds 2 before 1; without auto-play only 0 and 1 appear.
        assertEquals(List.of(0, 2, 1), nativeSide.events);
        assertTrue(player.IsPlaying());
        assertEquals(120.0, player.GetDuration(), 0);
    }

    @Test
    public void withoutAutoPlayThePlayerWaitsForPlay() {
        player.SetAutoPlay(false);
        player.Load("clip.mp4");
        idle();
        assertEquals(MPMP.State.PREPARED, player.getState());
        assertEquals(List.of(0, 1), nativeSide.events);
        player.Play();
        assertTrue(player.IsPlaying());
        assertEquals(ShadowMediaPlayer.State.STARTED, decoder.getState());
    }

    @Test
    public void pauseStopAndPlayAgainFromTheStart() {
        play();
        player.SeekTo(0.5f);
        idle();
        player.Pause();
        assertTrue(player.IsPaused());
        assertEquals(ShadowMediaPlayer.State.PAUSED, decoder.getState());
        player.Stop();
        assertEquals(ShadowMediaPlayer.State.STOPPED, decoder.getState());
        player.Play();
        // With play()'s events cleared, the seek, Pause, Stop and Play give exactly 3 then 2
        // before any idle.
        assertEquals(List.of(3, 2), nativeSide.events);
        idle();
        assertTrue(player.IsPlaying());
        // Play after Stop restarts at 0 rather than at the 60000 ms seek target, and after
        // completion it rewinds the same way.
        assertEquals(0, decoder.getCurrentPositionRaw());

        player.SeekTo(0.5f);
        idle();
        decoder.invokeCompletionListener();
        player.Play();
        idle();
        assertTrue(player.IsPlaying());
        assertEquals(0, decoder.getCurrentPositionRaw());
    }

    @Test
    public void controlsWaitForAStateTheDecoderAllows() {
        decoder.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        player.SetAutoPlay(false);
        player.Load("clip.mp4");
        // With the decoder refusing calls in wrong states, these four calls during loading change
        // nothing: the player is still loading and sends no event.
        player.Play();
        player.Pause();
        player.SeekTo(0.5f);
        player.Stop();
        assertTrue(player.IsLoading());
        idle();
        player.Pause();
        assertEquals(MPMP.State.PREPARED, player.getState());
        player.Play();
        player.Stop();
        player.Pause();
        player.SeekTo(0.5f);
        assertEquals(MPMP.State.STOPPED, player.getState());
        // 0 from Load, 1 after idle and 2 from Play; none of the other calls added one.
        assertEquals(List.of(0, 1, 2), nativeSide.events);
    }

    @Test
    public void callsWhileNotReadyDoNothing() {
        // Before any Load every control is ignored and every getter returns 0.
        player.Play();
        player.Pause();
        player.Stop();
        player.SeekTo(0.5f);
        player.UpdateTextureSize();
        // Draw returns false and reaches no NativeDraw, so draws stays 0.
        assertFalse(player.Draw());
        assertEquals(0, player.GetCurrentPosition(), 0);
        assertEquals(0, player.GetCurrentVolume(), 0);
        assertEquals(0, player.GetVideoWidth());
        assertEquals(MPMP.State.IDLE, player.getState());
        assertTrue(nativeSide.events.isEmpty());
        assertEquals(0, nativeSide.draws);
    }

    @Test
    public void balanceAttenuatesTheOtherChannelAndVolumeIsKeptInError() {
        play();
        player.SetVolume(0.8f);
        player.SetBalance(-0.5f);
        assertEquals(0.8f, decoder.getLeftVolume(), 1e-6f);
        // A negative balance keeps the left channel at the volume and scales the right by 1 - 0.5:
        // 0.8 × 0.5 = 0.4.
        assertEquals(0.4f, decoder.getRightVolume(), 1e-6f);
        assertEquals(0.8f, player.GetCurrentVolume(), 0);
        decoder.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        player.SetVolume(0.5f);
        // In error the decoder's volume is not changed, yet 0.5 is kept: after the reload,
        // SetBalance(0) puts 0.5 on both channels.
        assertEquals(0.8f, decoder.getLeftVolume(), 1e-6f);
        play();
        player.SetBalance(0);
        assertEquals(0.5f, decoder.getLeftVolume(), 1e-6f);
        assertEquals(0.5f, decoder.getRightVolume(), 1e-6f);
    }

    @Test
    public void seekIsAClampedFractionAndTimeIsInSeconds() {
        player.Load("clip.mp4");
        assertEquals(0, player.GetCurrentPosition(), 0);
        assertEquals(0, player.GetDuration(), 0);
        idle();
        player.SeekTo(0.25f);
        idle();
        assertEquals(30000, decoder.getCurrentPositionRaw());
        // 30000 of 120000 ms reads as 0.25, a fraction of the duration, while GetDuration is in
        // seconds.
        assertEquals(0.25, player.GetCurrentPosition(), 1e-9);
        player.SeekTo(1.5f);
        // 1.5 is clamped to 1, a seek to 120000 ms, and -1 to 0; both are read while the seek is
        // still pending.
        assertEquals(120000, decoder.getPendingSeek());
        player.SeekTo(-1f);
        assertEquals(0, decoder.getPendingSeek());
        assertEquals(120.0, player.GetDuration(), 0);
    }

    @Test
    public void loopingSetBeforeLoadHoldsThroughCompletion() {
        player.SetLooping(true);
        play();
        // Looping set before Load is carried onto the MediaPlayer, so completion sends no event
        // and playback goes on.
        assertTrue(mediaPlayer.isLooping());
        decoder.invokeCompletionListener();
        assertTrue(nativeSide.events.isEmpty());
        assertTrue(player.IsPlaying());
    }

    @Test
    public void completionIsSentOnceAndNotAfterAnError() {
        play();
        decoder.invokeCompletionListener();
        decoder.invokeCompletionListener();
        assertEquals(List.of(6), nativeSide.events);
        assertEquals(MPMP.State.PLAYBACKCOMPLETED, player.getState());
        play();
        decoder.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        // Only 5 is expected: no completion event follows the error.
        assertEquals(List.of(5), nativeSide.events);
    }

    @Test
    public void errorsEndInErrorButServerDeathWhilePlayingReloads() {
        play();
        decoder.invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        // Server death while playing reloads the same source, which sends 0 and, after idle,
        // resumes playback.
        assertEquals(List.of(0), nativeSide.events);
        assertTrue(player.IsLoading());
        idle();
        assertSource("MPMP asset clip");
        assertTrue(player.IsPlaying());
        player.Pause();
        nativeSide.events.clear();
        decoder.invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        // When paused, the same error sends 5 and leaves the player in ERROR.
        assertEquals(List.of(5), nativeSide.events);
        assertEquals(MPMP.State.ERROR, player.getState());
    }

    @Test
    public void drawLatchesANewFrameOrRedrawsTheLast() {
        play();
        // Draw without a new frame returns false yet still reaches NativeDraw, so three Draws give
        // three draws.
        assertFalse(player.Draw());
        player.onFrameAvailable(null);
        assertTrue(player.Draw());
        assertFalse(player.Draw());
        assertEquals(3, nativeSide.draws);
        // The shadow's size fields are set directly; UpdateTextureSize then passes them to
        // NativeSetVideoSize.
        ReflectionHelpers.setField(decoder, "videoWidth", 640);
        ReflectionHelpers.setField(decoder, "videoHeight", 360);
        player.UpdateTextureSize();
        assertEquals(640, nativeSide.videoWidth);
        assertEquals(360, nativeSide.videoHeight);
    }

    @Test
    public void destroyReleasesTheDecoderAndForgetsThePlayerOnce() {
        play();
        player.Destroy();
        // Destroy releases the decoder to END and NativeDestroyMediaPlayer drops the id from
        // players.
        assertEquals(ShadowMediaPlayer.State.END, decoder.getState());
        assertFalse(ShadowMPMP.players.containsKey(player.GetId()));
        // A second Destroy must not throw and leaves the player not ready.
        player.Destroy();
        assertTrue(player.isNotReady());
    }
}
