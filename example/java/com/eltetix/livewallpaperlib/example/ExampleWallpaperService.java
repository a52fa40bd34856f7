/*
 * Runs ExampleVideoWallpaper as a live wallpaper by turning engine callbacks into the two plug-in
 * calls. Engine creation hands the surface holder over through getObject, and later visibility and
 * touch changes become handleMessage codes. Each engine owns its own wallpaper instance.
 */
package com.eltetix.livewallpaperlib.example;

import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.HashMap;

/**
 * Plays ExampleVideoWallpaper as a live wallpaper, calling it the way the host app calls a plug-in.
 */
public class ExampleWallpaperService extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new VideoEngine();
    }

    class VideoEngine extends Engine {
        private final ExampleVideoWallpaper mWallpaper = new ExampleVideoWallpaper();

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // Without this the framework does not deliver onTouchEvent, so the touch message would
            // never be sent.
            setTouchEventsEnabled(true);
            HashMap<String, Object> params = new HashMap<>();
            params.put("key_surface_holder", surfaceHolder);
            // Request 2 with the holder makes the clip play on that holder once its surface is
            // created.
            mWallpaper.getObject(ExampleWallpaperService.this, 2, params);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            // Code 2 resumes playback and code 3 pauses it, as the service test checks.
            mWallpaper.handleMessage(visible ? 2 : 3, null);
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("key_touche_event", event);
            mWallpaper.handleMessage(0, params);
        }
    }
}
