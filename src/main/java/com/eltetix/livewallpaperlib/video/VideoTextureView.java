/*
 * Plays a looping, muted video either onto a SurfaceHolder passed in by the caller or onto this
 * TextureView's own SurfaceTexture. The source is stored in mResId or mResPath. A start call loads
 * it at once only when a player and a surface exist; otherwise the surface-created callback
 * creates a MediaPlayer and loads the stored source. Losing the surface releases the player, so
 * each new surface gets a fresh one while the stored source carries over.
 */
package com.eltetix.livewallpaperlib.video;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;

import java.io.IOException;

public class VideoTextureView extends TextureView implements IVideoController {
    private static final String TAG = "VideoTextureView";

    /**
     * Set by the surface callbacks; start(int) and start(String) load immediately only while this
     * is true.
     */
    private boolean isSurfaceCreated = false;

    private Context mResourceContext;
    private MediaPlayer mPlayer;
    private int mAudioSession;
    @ScaleType
    private int mScaleType = ScaleType.NONE;
    private float mVideoWidth, mVideoHeight;
    private OnPreparedListener mOnPreparedListener;

    /**
     * Raw resource to play: 0 before anything is set and -1 once a path is chosen. Either this or
     * mResPath is the active source.
     */
    private int mResId;

    private String mResPath;

    /**
     * Set by pause even with no player, so a video prepared later is not started; cleared by a
     * successful start() and by releasePlayer.
     */
    private boolean isPause;

    /**
     * True only after stop() halted a playing player; it makes start(int) reload the same id
     * instead of resuming. startInner clears it.
     */
    private boolean isStopped;

    private Surface mSurface;

    public VideoTextureView(Context context, SurfaceHolder surfaceHolder) {
        this(context, null, surfaceHolder);
        // Runs before any player exists, so the center-crop size listener is installed when
        // createPlayer runs later.
        setScaleType(ScaleType.CENTER_CROP);
    }

    public VideoTextureView(Context context, AttributeSet attrs, SurfaceHolder surfaceHolder) {
        this(context, attrs, 0, surfaceHolder);
    }

    public VideoTextureView(Context context, AttributeSet attrs, int defStyleAttr, SurfaceHolder surfaceHolder) {
        super(context, attrs, defStyleAttr);
        this.mAudioSession = -1;
        this.isPause = false;
        if (isInEditMode()) {
            return;
        }
        this.mResourceContext = context;
        // Without a holder the view renders into its own SurfaceTexture.
        if (surfaceHolder == null) {
            createSurface();
            return;
        }
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    if (mPlayer == null) {
                        createPlayer();
                    }
                    isSurfaceCreated = true;
                    mPlayer.setSurface(holder.getSurface());
                    // Reloads when an id above zero is stored with a context, or when a path is
                    // stored. reset puts the player back in its idle state so it accepts a new
                    // data source.
                    if (mResId > 0 &&
                            mResourceContext != null || !TextUtils.isEmpty(mResPath)) {
                        mPlayer.reset();
                        startInner();
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // The player does not outlive its surface; the next surfaceCreated builds a new
                // one.
                isSurfaceCreated = false;
                releasePlayer();
            }
        });
    }

    /**
     * Creates a throwaway MediaPlayer once, only to obtain an audio session id, then caches it and
     * returns the cached value afterwards.
     */
    private int generateSessionId() {
        if (this.mAudioSession == -1) {
            MediaPlayer player = new MediaPlayer();
            this.mAudioSession = player.getAudioSessionId();
            player.release();
        }
        return this.mAudioSession;
    }

    /**
     * The caller must reset the player first. A stored path takes priority over the resource id.
     * Nothing here starts playback; the prepared listener from createPlayer does that.
     */
    private void startInner() {
        isStopped = false;
        if (!TextUtils.isEmpty(mResPath)) {
            try {
                mPlayer.setDataSource(mResPath);
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                mPlayer.prepare();
            } catch (IOException ignore) {
            }
            // Returns before the resource branch, so the audio attributes and session below apply
            // only to resource playback.
            return;
        }

        AssetFileDescriptor assetFileDescriptor;
        try {
            // A missing resource ends the load silently and leaves the player reset and idle.
            assetFileDescriptor = this.mResourceContext.getResources().openRawResourceFd(mResId);
        } catch (Resources.NotFoundException e) {
            return;
        }
        if (assetFileDescriptor == null) {
            return;
        }

        // Audio attributes and session ids need API 21; every resource load reuses the one cached
        // session.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.mPlayer.setAudioAttributes(new AudioAttributes.Builder().build());
            this.mPlayer.setAudioSessionId(generateSessionId());
        }

        try {
            this.mPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(),
                    assetFileDescriptor.getStartOffset(),
                    assetFileDescriptor.getLength());
            // Closed as soon as the source is set; any failure also closes it and leaves the
            // player unprepared.
            assetFileDescriptor.close();
            this.mPlayer.prepare();
        } catch (Exception e) {
            try {
                assetFileDescriptor.close();
            } catch (IOException ignore) {
            }
        }
    }

    @Override
    public void setPreparedListener(OnPreparedListener preparedListener) {
        this.mOnPreparedListener = preparedListener;
    }

    @Override
    public void setScaleType(@ScaleType int type) {
        this.mScaleType = type;
    }

    @Override
    public void start(int resId) {
        // Ids of zero or below are ignored and keep the current source.
        if (resId <= 0) {
            return;
        }

        // The same id resumes the current playback instead of reloading from the start, unless
        // stop() ended it: a stopped player has to load the source again.
        if (mResId == resId && !isStopped) {
            start();
            return;
        }
        //清缓存
        mResPath = null;
        // Stored even when not ready, so the surface callback can load it once the surface
        // arrives.
        mResId = resId;
        //当surface创建前start，请求被取消
        if (this.mPlayer != null && isSurfaceCreated) {
            try {
                this.mPlayer.reset();
                startInner();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        } else {
            Log.w(TAG, "startPlayVideo: not ready");
        }
    }

    @Override
    public void start(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }

        //清缓存
        mResId = -1;
        // Setting mResId to -1 makes the surface callback and startInner use the path. Unlike
        // start(int), the same path always reloads from the beginning.
        mResPath = path;
        if (this.mPlayer != null && isSurfaceCreated) {
            try {
                this.mPlayer.reset();
                startInner();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        } else {
            Log.w(TAG, "startPlayVideo: not ready");
        }
    }

    @Override
    public void start() {
        // Acts only when not already playing; isPause is cleared only if start does not throw.
        if (mPlayer != null && !mPlayer.isPlaying()) {
            try {
                mPlayer.start();
                this.isPause = false;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void pause() {
        // The flag is set first so that a load which is still preparing will not auto-start.
        this.isPause = true;
        if (mPlayer != null && mPlayer.isPlaying()) {
            try {
                mPlayer.pause();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void stop() {
        try {
            if (this.mPlayer != null && this.mPlayer.isPlaying()) {
                this.mPlayer.stop();
                // Marked stopped only when something was playing, so stopping a paused video
                // leaves isStopped false and a same-id start resumes it.
                this.isStopped = true;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void release() {
        releasePlayer();
    }

    private void createSurface() {
        setSurfaceTextureListener(new SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                try {
                    if (mPlayer == null) {
                        createPlayer();
                    }
                    isSurfaceCreated = true;
                    mSurface = new Surface(surface);
                    mPlayer.setSurface(mSurface);
                    if (mResId > 0 &&
                            mResourceContext != null || !TextUtils.isEmpty(mResPath)) {
                        mPlayer.reset();
                        startInner();
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets the TextureView release the SurfaceTexture itself; the
                // Surface wrapper is released here.
                isSurfaceCreated = false;
                releasePlayer();
                mSurface.release();
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });
    }

    /**
     * Scales the texture so the video fills the view (center crop).
     */
    private void updateTextureViewSize() {
        // Called only from the video size listener, so a later resize of the view does not
        // recompute it.
        float viewWidth = getWidth();
        float viewHeight = getHeight();

        // Worked case: a 1080x1920 view and a 1920x1080 video give scaleX 0.5625 and scaleY 1.778.
        // The larger one wins, so x is scaled by 1.778/0.5625 = 3.16 and y by 1, about the view
        // center. The texture is first stretched to the view, so this restores 16:9 while filling
        // the height and cropping the sides.
        float scaleX = viewWidth / mVideoWidth;
        float scaleY = viewHeight / mVideoHeight;
        float maxScale = Math.max(scaleX, scaleY);

        float newWidth = maxScale / scaleX;
        float newHeight = maxScale / scaleY;

        Matrix matrix = new Matrix();
        matrix.setScale(newWidth, newHeight,
                (int) (viewWidth / 2.0f),
                (int) (viewHeight / 2.0f));
        setTransform(matrix);
    }

    private void createPlayer() {
        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Starts only if no pause came in while preparing; the volume is zeroed and
                // looping set on every prepare.
                if (mPlayer != null) {
                    if (!isPause) {
                        mPlayer.start();
                    }
                    mPlayer.setVolume(0.0F, 0.0F);
                    mPlayer.setLooping(true);
                }

                // Installed on each prepare; the caller's listener hears only about the first
                // rendered frame, not about preparation.
                mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                            if (mOnPreparedListener != null) {
                                mOnPreparedListener.onPrepared();
                            }
                        }
                        return true;
                    }
                });
            }
        });
        // Checked once at player creation; a later scale type change affects only the next player.
        if (mScaleType == ScaleType.CENTER_CROP) {
            mPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    mVideoWidth = width;
                    mVideoHeight = height;
                    updateTextureViewSize();
                }
            });
        }
    }

    private void releasePlayer() {
        if (mPlayer != null) {
            try {
                if (mPlayer.isPlaying()) {
                    mPlayer.stop();
                }
                // The surface and listeners are detached before release. The finally block releases
                // and nulls the player even if a call throws, so the next surface creates a fresh one.
                mPlayer.setSurface(null);
                mPlayer.setOnPreparedListener(null);
                mPlayer.setOnInfoListener(null);
                mPlayer.setOnVideoSizeChangedListener(null);
            } catch (Throwable ignore) {
            } finally {
                mPlayer.release();
                mPlayer = null;
                // Cleared so that a fresh player on a new surface starts on prepare even if the
                // old one was paused.
                this.isPause = false;
            }
        }
    }

    public boolean isPause() {
        return this.isPause;
    }
}
