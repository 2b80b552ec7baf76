/*
 * Plays a video from the app's raw resources into a TextureView through a MediaPlayer. Playback
 * starts as soon as the view's surface exists, either at construction or in
 * onSurfaceTextureAvailable. Each new surface releases the previous player before a new one is
 * built, and a destroyed surface releases it as well. Preparation is asynchronous: the prepared
 * callback applies the scaling mode and starts playback, and the info callback hides the
 * placeholder view once the first frame renders.
 */
package com.motorola.motosound.external;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

/**
 * Plays a raw video into a TextureView once its surface is ready. The placeholder view stays
 * shown until the first frame is drawn, and for good when the video can't be opened.
 */
public class VideoListener implements TextureView.SurfaceTextureListener {
    private static final String TAG = "VideoListener";

    private final Context mContext;
    private final int mRawVideoId;
    private final boolean mLoop;
    private final int mScalingMode;
    private MediaPlayer mPlayer;
    private View mPlaceholder;

    public VideoListener(Context context, TextureView textureView, int rawVideoId, boolean loop,
            int mode) {
        mContext = context;
        mRawVideoId = rawVideoId;
        mLoop = loop;
        mScalingMode = mode;
        // The listener is registered first and isAvailable is checked after, so a surface that
        // already exists plays now and a later one arrives through the callback.
        textureView.setSurfaceTextureListener(this);
        if (textureView.isAvailable()) {
            playVideo(textureView.getSurfaceTexture());
        }
    }

    public void setPlaceholder(View placeholder) {
        mPlaceholder = placeholder;
        if (mPlaceholder != null) {
            mPlaceholder.setVisibility(View.VISIBLE);
        }
    }

    private void playVideo(SurfaceTexture surfaceTexture) {
        // Releases any earlier player, so that at most one player is held for the texture.
        stopVideo();
        MediaPlayer player = new MediaPlayer();
        try {
            // Builds an android.resource URI from the package name and the numeric resource id.
            player.setDataSource(mContext, Uri.parse("android.resource://"
                    + mContext.getPackageName() + "/" + mRawVideoId));
            player.setSurface(new Surface(surfaceTexture));
            player.setLooping(mLoop);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.setVideoScalingMode(mScalingMode);
                    mp.start();
                }
            });
            player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START && mPlaceholder != null) {
                        mPlaceholder.setVisibility(View.GONE);
                    }
                    return false;
                }
            });
            player.prepareAsync();
            // Stored only after every setup call has succeeded. On an exception the player is
            // released and mPlayer stays null, so a placeholder that was shown stays shown.
            mPlayer = player;
        } catch (Exception e) {
            Log.e(TAG, "playVideo: can't open the video", e);
            player.release();
        }
    }

    public void stopVideo() {
        if (mPlayer != null) {
            try {
                // stop throws IllegalStateException when the player was never prepared or started;
                // catching it lets release still run and the field be cleared.
                mPlayer.stop();
            } catch (IllegalStateException e) {
                Log.w(TAG, "stopVideo: player not started");
            }
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        playVideo(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        stopVideo();
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
