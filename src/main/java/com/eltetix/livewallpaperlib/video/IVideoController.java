/*
 * Playback control for a video view: load by raw resource id or file path, resume, pause, stop,
 * release, and report the first rendered frame through OnPreparedListener.
 */
package com.eltetix.livewallpaperlib.video;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface IVideoController {

    void setPreparedListener(OnPreparedListener preparedListener);

    void setScaleType(@ScaleType int type);

    void start(int resId);

    void start(String path);

    void start();

    void pause();

    void stop();

    void release();

    interface OnPreparedListener {
        void onPrepared();
    }

    /**
     * Source retention, so these are plain int constants checked only at compile time.
     */
    @IntDef(value = {ScaleType.NONE, ScaleType.CENTER_CROP})
    @Retention(RetentionPolicy.SOURCE)
    @interface ScaleType {
        int NONE = 0;
        int CENTER_CROP = 1;
    }
}
