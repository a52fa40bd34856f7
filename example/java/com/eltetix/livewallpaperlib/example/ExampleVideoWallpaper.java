/*
 * Names the two resources the base wallpaper works from: the raw clip it plays and the drawable it
 * returns as a preview.
 */
package com.eltetix.livewallpaperlib.example;

import com.eltetix.livewallpaperlib.video.BaseVideoWallpaperImpl;

/**
 * The example's video wallpaper: the raw clip, with a still preview.
 */
public class ExampleVideoWallpaper extends BaseVideoWallpaperImpl {

    @Override
    protected int getVideo() {
        return R.raw.clip;
    }

    @Override
    protected int getPreview() {
        return R.drawable.preview;
    }
}
