// Stand-in for the KSY live-streaming SDK's streamer, which no registry here serves. It opens no
// camera and draws, encodes, records and sends nothing: it takes the settings, and reports through
// its listeners, on the main thread, what the SDK reports for each action.
package com.ksyun.media.streamer.kit;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import com.ksyun.media.streamer.util.gles.GLRender;

public class KSYStreamer {

    public interface OnInfoListener {
        void onInfo(int what, int msg1, int msg2);
    }

    public interface OnErrorListener {
        void onError(int what, int msg1, int msg2);
    }

    // Width and height of the target resolutions 0 to 4 (360P to 1080P).
    private static final int[][] RESOLUTIONS = {{640, 360}, {640, 480}, {960, 540}, {1280, 720}, {1920, 1080}};

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private OnInfoListener mOnInfoListener;
    private OnErrorListener mOnErrorListener;
    private String mUrl;
    private int mTargetResolution;

    public KSYStreamer(Context context) {
    }

    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setDisplayPreview(GLSurfaceView surfaceView) {
    }

    public void setEncodeMethod(int encodeMethod) {
    }

    public void setVideoCodecId(int codecId) {
    }

    public void setPreviewResolution(int resolution) {
    }

    public void setTargetResolution(int resolution) {
        mTargetResolution = resolution;
    }

    public void setBwEstStrategy(int strategy) {
    }

    public void setVideoBitrate(int kbps) {
    }

    public void setVideoBitrate(int initVideoBps, int maxVideoBps, int minVideoBps) {
    }

    public void setAudioSampleRate(int sampleRate) {
    }

    public void setRotateDegrees(int degrees) {
    }

    public void setFrontCameraMirror(boolean mirror) {
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public void setPreviewFps(int fps) {
    }

    public void setTargetFps(int fps) {
    }

    public void setAudioBitrate(int bitrate) {
    }

    public void showWaterMarkLogo(Bitmap bitmap, float x, float y, float w, float h, float alpha) {
    }

    public void hideWaterMarkLogo() {
    }

    public void showWaterMarkTime(Bitmap bitmap, float x, float y, float w, float h, float alpha) {
    }

    public void hideWaterMarkTime() {
    }

    public void startCameraPreview() {
        info(1000);
    }

    public void switchCamera() {
        info(1002);
    }

    public void startStream() {
        if (mUrl == null || mUrl.isEmpty()) {
            error(-1006);
        } else {
            info(0);
        }
    }

    public void stopStream() {
    }

    public void startRecord(String path) {
        info(1);
    }

    public void stopRecord() {
        info(2);
    }

    public void requestScreenShot(final GLRender.ScreenShotListener listener) {
        // This stub hands back a blank bitmap sized by the target resolution, unlike the SDK,
        // which delivers the rendered preview frame.
        final int[] size = RESOLUTIONS[mTargetResolution];
        mMainHandler.post(() -> listener.onBitmapAvailable(Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888)));
    }

    public void release() {
    }

    private void info(final int what) {
        mMainHandler.post(() -> {
            if (mOnInfoListener != null) {
                mOnInfoListener.onInfo(what, 0, 0);
            }
        });
    }

    private void error(final int what) {
        mMainHandler.post(() -> {
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(what, 0, 0);
            }
        });
    }
}
