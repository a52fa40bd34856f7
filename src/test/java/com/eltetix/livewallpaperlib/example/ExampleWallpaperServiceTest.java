/*
 * Robolectric tests drive ExampleVideoWallpaper along both routes the host uses. The service
 * engine plays the clip on the engine's own surface holder, while a direct getObject call with
 * another request returns a VideoTextureView that plays on its own texture. Players are captured
 * as they are built so each test can check the first one, and the last test pins which message
 * codes return anything.
 */
package com.eltetix.livewallpaperlib.example;

import static com.eltetix.livewallpaperlib.video.VideoTextureViewTest.assertPlaysMutedAndLooping;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.android.internal.view.BaseSurfaceHolder;
import com.eltetix.livewallpaperlib.video.VideoTextureView;
import com.eltetix.livewallpaperlib.video.VideoTextureViewTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExampleWallpaperServiceTest {
    private List<MediaPlayer> players;

    @Before
    public void setUp() {
        // This must run before any player is built, or the create listener misses it and
        // players.get(0) fails.
        players = VideoTextureViewTest.capturePlayers();
    }

    @Test
    public void hostPlaysTheClipOnItsHolderPausedWhileHidden() {
        WallpaperService.Engine engine = Robolectric.setupService(ExampleWallpaperService.class).onCreateEngine();
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onCreate(holder);
        // The engine's surface is never really created under Robolectric, so each registered
        // callback is fired by hand; playback starts only after this.
        for (SurfaceHolder.Callback callback : ((BaseSurfaceHolder) holder).getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        MediaPlayer player = players.get(0);
        assertPlaysMutedAndLooping(player);

        engine.onVisibilityChanged(false);
        assertFalse(player.isPlaying());
        engine.onVisibilityChanged(true);
        assertTrue(player.isPlaying());
        // This only checks that a touch is passed on without throwing; nothing is asserted about
        // it.
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    @Test
    public void anyOtherRequestPlaysOnTheViewsOwnTexture() {
        VideoTextureView view = (VideoTextureView) new ExampleVideoWallpaper()
                .getObject(RuntimeEnvironment.getApplication(), 1, new HashMap<>());
        // No player exists yet, because the view waits for its texture.
        assertTrue(players.isEmpty());
        // Firing the listener by hand makes the texture available, and that is what builds and
        // starts the player.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 64, 64);
        assertPlaysMutedAndLooping(players.get(0));
    }

    @Test
    public void messagesGiveThePreviewAndNothingElse() {
        ExampleVideoWallpaper wallpaper = new ExampleVideoWallpaper();
        // Code 4 returns the preview drawable id, while 1 and an unknown 99 both give null.
        assertEquals(R.drawable.preview, wallpaper.handleMessage(4, null));
        assertNull(wallpaper.handleMessage(1, null));
        assertNull(wallpaper.handleMessage(99, null));
    }
}
