/*
 * Tests VideoTextureView under Robolectric's shadow MediaPlayer. The view plays a path or raw id
 * muted and looping, either on its own texture or on a given SurfaceHolder, and builds no player
 * until a surface exists. The tests also cover pause, resume, stop, release on texture loss, fill
 * scaling, the first-frame callback, and ignoring bad sources. The static helpers are shared with
 * the example service test.
 */
package com.eltetix.livewallpaperlib.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.eltetix.livewallpaperlib.example.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoTextureViewTest {
    /**
     * Any string works here, because the media info provider set below accepts every source.
     */
    private static final String PATH = "/sdcard/clip.mp4";
    private final Context context = RuntimeEnvironment.getApplication();
    private final SurfaceTexture texture = new SurfaceTexture(0);
    private List<MediaPlayer> players;

    /** Lets the shadow player take any source, and hands over the players that are made. */
    public static List<MediaPlayer> capturePlayers() {
        List<MediaPlayer> players = new ArrayList<>();
        // Every source gets a 1000 ms duration and no preparation delay, so prepare completes
        // without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The list fills as players are built, so callers must call this before the code under
        // test makes one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        return players;
    }

    public static void assertPlaysMutedAndLooping(MediaPlayer player) {
        // Idling the main looper runs queued work, such as finishing preparation, before the
        // player's state is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
        assertEquals(0f, shadowOf(player).getRightVolume(), 0f);
    }

    @Before
    public void setUp() {
        players = capturePlayers();
    }

    private void textureReady(VideoTextureView view) {
        // Simulates the texture becoming ready, which is the point at which the view builds its
        // player; idling then lets preparation finish.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 1080, 1920);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsOnItsOwnTexturePausesResumesAndReleases() {
        VideoTextureView view = new VideoTextureView(context, (SurfaceHolder) null);
        view.start(PATH);
        // A start before any surface exists only records the source; no player is built yet.
        assertTrue(players.isEmpty());
        textureReady(view);
        MediaPlayer player = players.get(0);
        assertPlaysMutedAndLooping(player);

        view.pause();
        assertFalse(player.isPlaying());
        view.start();
        assertTrue(player.isPlaying());

        // Losing the texture releases the player, which leaves the shadow in END.
        view.getSurfaceTextureListener().onSurfaceTextureDestroyed(texture);
        assertEquals(State.END, shadowOf(player).getState());
    }

    @Test
    public void theSameIdPlaysAgainAfterStop() {
        VideoTextureView view = new VideoTextureView(context, (SurfaceHolder) null);
        view.start(R.raw.clip);
        textureReady(view);
        MediaPlayer player = players.get(0);
        assertPlaysMutedAndLooping(player);

        // With EMULATE, a call made in the wrong state sends the shadow into error as a real
        // player would, so replay after stop passes only if the view prepares the same player
        // again.
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        view.stop();
        assertFalse(player.isPlaying());
        view.start(R.raw.clip);
        assertPlaysMutedAndLooping(player);
    }

    @Test
    public void playsOnAHolderAndCropsToFill() {
        SurfaceHolder holder = new SurfaceView(context).getHolder();
        VideoTextureView view = new VideoTextureView(context, holder);
        // Layout gives the view its 1080x1920 size, which the fill scale below is computed from.
        view.layout(0, 0, 1080, 1920);
        view.start(PATH);
        // Here too the surface callbacks are fired by hand to start playback on the holder.
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        MediaPlayer player = players.get(0);
        assertPlaysMutedAndLooping(player);

        // The listener the view registered is read from the player's field and then fired directly
        // with a 1920x1080 video.
        MediaPlayer.OnVideoSizeChangedListener sizeListener =
                ReflectionHelpers.getField(player, "mOnVideoSizeChangedListener");
        sizeListener.onVideoSizeChanged(player, 1920, 1080);
        float[] values = new float[9];
        view.getTransform(null).getValues(values);
        // The video aspect 1920/1080 ≈ 1.778 over the view aspect 1080/1920 = 0.5625 gives scaleX
        // ≈ 3.16 with scaleY 1, so the height fits and the width overflows; centering then shifts
        // X by 540·(1−3.16) ≈ −1167.
        float scaleX = (1920f / 1080f) / (1080f / 1920f);
        assertEquals(scaleX, values[Matrix.MSCALE_X], 1e-3f);
        assertEquals(1f, values[Matrix.MSCALE_Y], 1e-3f);
        assertEquals(540f * (1f - scaleX), values[Matrix.MTRANS_X], 0.5f);
        assertEquals(0f, values[Matrix.MTRANS_Y], 0.5f);
    }

    @Test
    public void preparedListenerFiresAtTheFirstRenderedFrame() {
        final int[] prepared = {0};
        VideoTextureView view = new VideoTextureView(context, (SurfaceHolder) null);
        view.setPreparedListener(() -> prepared[0]++);
        view.start(PATH);
        textureReady(view);
        ShadowMediaPlayer player = shadowOf(players.get(0));
        assertEquals(0, prepared[0]);
        // Buffering start must not count as prepared; only MEDIA_INFO_VIDEO_RENDERING_START fires
        // the listener, exactly once.
        player.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        assertEquals(0, prepared[0]);
        player.invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        assertEquals(1, prepared[0]);
    }

    @Test
    public void ignoresEmptyPathsNonPositiveIdsAndMissingRawResources() {
        VideoTextureView view = new VideoTextureView(context, (SurfaceHolder) null);
        // An empty path and id 0 are both ignored, so the player built on the texture stays IDLE
        // with no source set.
        view.start("");
        view.start(0);
        textureReady(view);
        assertEquals(State.IDLE, shadowOf(players.get(0)).getState());

        // An id that names no raw resource also leaves the player not playing.
        view.start(0x7f04ffff);
        assertFalse(players.get(0).isPlaying());
    }
}
