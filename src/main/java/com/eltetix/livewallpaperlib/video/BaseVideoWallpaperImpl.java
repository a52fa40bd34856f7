/*
 * Adapts a VideoTextureView to the IWallpaper message interface: subclasses supply a raw video id
 * and a drawable preview id, and this class creates, starts, pauses and feeds touches to the view.
 * getObject builds a new view on each call and replaces the one that handleMessage works on.
 */
package com.eltetix.livewallpaperlib.video;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.RawRes;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.caller.wallpaper.IWallpaper;

import java.util.HashMap;

public abstract class BaseVideoWallpaperImpl implements IWallpaper {

    private VideoTextureView mVideoView;

    @Override
    public Object getObject(Context context, int interactiveObject, HashMap<String, Object> paramsMap) {
        // Object type 2 with a SurfaceHolder under key_surface_holder plays onto that holder;
        // otherwise the view uses its own texture surface.
        if (interactiveObject == 2
                && paramsMap.size() > 0
                && paramsMap.get("key_surface_holder") != null
                && paramsMap.get("key_surface_holder") instanceof SurfaceHolder) {
            mVideoView = new VideoTextureView(context, (SurfaceHolder) paramsMap.get("key_surface_holder"));
        } else {
            mVideoView = new VideoTextureView(context, null);
        }
        // No surface exists yet at this point, so start only stores the id and logs not ready; the
        // surface callback loads it later.
        mVideoView.start(getVideo());
        return mVideoView;
    }

    @Override
    public Object handleMessage(int what, HashMap<String, Object> params) {
        switch (what) {
            case 0:
                if (mVideoView != null) {
                    mVideoView.onTouchEvent((MotionEvent) params.get("key_touche_event"));
                }
                break;
            case 1:
                if (mVideoView != null) {

                }
                break;
            case 2:
                if (mVideoView != null) {
                    // Passes the same id again, so a paused video resumes where it left off unless
                    // stop() ended it.
                    mVideoView.start(getVideo());
                }
                break;
            case 3:
                if (mVideoView != null) {
                    mVideoView.pause();
                }
                break;
            case 4:
                // The only message that returns a value: the preview drawable id.
                return getPreview();
            default:
                break;
        }
        return null;
    }

    /**
     * 返回视频资源文件id。
     */
    @RawRes
    protected abstract int getVideo();

    @DrawableRes
    protected abstract int getPreview();
}
