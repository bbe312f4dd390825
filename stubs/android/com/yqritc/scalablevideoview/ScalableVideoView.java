/*
 * Stand-in for the unserved library Android-ScalableVideoView: a TextureView that plays a video with a
 * MediaPlayer on its surface and scales the picture by its ScalableType (a transform matrix), with the
 * library's data-source, prepare, listener and playback members.
 */
package com.yqritc.scalablevideoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

public class ScalableVideoView extends TextureView implements TextureView.SurfaceTextureListener,
        MediaPlayer.OnVideoSizeChangedListener {

    protected MediaPlayer mMediaPlayer;
    protected ScalableType mScalableType = ScalableType.NONE;

    public ScalableVideoView(Context context) {
        this(context, null);
    }

    public ScalableVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScalableVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        if (mMediaPlayer != null) mMediaPlayer.setSurface(new Surface(surfaceTexture));
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        release();
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        scaleVideoSize(width, height);
    }

    private void scaleVideoSize(int videoWidth, int videoHeight) {
        float viewWidth = getWidth(), viewHeight = getHeight();
        if (videoWidth == 0 || videoHeight == 0 || viewWidth == 0 || viewHeight == 0) return;
        // TextureView stretches the video to the view; the matrix undoes that and applies the type.
        float sx = videoWidth / viewWidth, sy = videoHeight / viewHeight;
        float fit = Math.min(viewWidth / videoWidth, viewHeight / videoHeight);
        float crop = Math.max(viewWidth / videoWidth, viewHeight / videoHeight);
        float scale;
        switch (mScalableType) {
            case FIT_XY:
                setTransform(new Matrix());
                return;
            case CENTER_CROP:
                scale = crop;
                break;
            case CENTER_INSIDE:
                scale = Math.min(1f, fit);
                break;
            case NONE:
                scale = 1f;
                break;
            default:
                scale = fit;
        }
        float w = videoWidth * scale, h = videoHeight * scale;
        float dx;
        switch (mScalableType) {
            case FIT_START:
                dx = 0f;
                break;
            case FIT_END:
                dx = viewWidth - w;
                break;
            default:
                dx = (viewWidth - w) / 2f;
        }
        float dy = mScalableType == ScalableType.FIT_START ? 0f
                : mScalableType == ScalableType.FIT_END ? viewHeight - h : (viewHeight - h) / 2f;
        Matrix matrix = new Matrix();
        matrix.setScale(sx * scale, sy * scale);
        matrix.postTranslate(dx, dy);
        setTransform(matrix);
    }

    private void initializeMediaPlayer() {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnVideoSizeChangedListener(this);
            setSurfaceTextureListener(this);
            if (isAvailable() && getSurfaceTexture() != null) {
                mMediaPlayer.setSurface(new Surface(getSurfaceTexture()));
            }
        } else {
            mMediaPlayer.reset();
        }
    }

    private MediaPlayer player() {
        if (mMediaPlayer == null) initializeMediaPlayer();
        return mMediaPlayer;
    }

    public void setDataSource(String path) throws IOException {
        initializeMediaPlayer();
        mMediaPlayer.setDataSource(path);
    }

    public void setDataSource(Context context, Uri uri) throws IOException {
        initializeMediaPlayer();
        mMediaPlayer.setDataSource(context, uri);
    }

    public void setScalableType(ScalableType scalableType) {
        mScalableType = scalableType;
        scaleVideoSize(getVideoWidth(), getVideoHeight());
    }

    public void prepare(MediaPlayer.OnPreparedListener listener) throws IOException, IllegalStateException {
        player().setOnPreparedListener(listener);
        mMediaPlayer.prepare();
    }

    public void prepareAsync(MediaPlayer.OnPreparedListener listener) throws IllegalStateException {
        player().setOnPreparedListener(listener);
        mMediaPlayer.prepareAsync();
    }

    public void prepare() throws IOException, IllegalStateException {
        prepare(null);
    }

    public void prepareAsync() throws IllegalStateException {
        prepareAsync(null);
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        player().setOnErrorListener(listener);
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        player().setOnCompletionListener(listener);
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        player().setOnInfoListener(listener);
    }

    public int getCurrentPosition() {
        return player().getCurrentPosition();
    }

    public int getDuration() {
        return player().getDuration();
    }

    public int getVideoHeight() {
        return mMediaPlayer == null ? 0 : mMediaPlayer.getVideoHeight();
    }

    public int getVideoWidth() {
        return mMediaPlayer == null ? 0 : mMediaPlayer.getVideoWidth();
    }

    public boolean isLooping() {
        return mMediaPlayer != null && mMediaPlayer.isLooping();
    }

    public boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    public void pause() {
        if (mMediaPlayer != null) mMediaPlayer.pause();
    }

    public void seekTo(int msec) {
        player().seekTo(msec);
    }

    public void setLooping(boolean looping) {
        player().setLooping(looping);
    }

    public void setVolume(float leftVolume, float rightVolume) {
        player().setVolume(leftVolume, rightVolume);
    }

    public void start() {
        player().start();
    }

    public void stop() {
        if (mMediaPlayer != null) mMediaPlayer.stop();
    }

    public void reset() {
        if (mMediaPlayer != null) mMediaPlayer.reset();
    }

    public void release() {
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
}
