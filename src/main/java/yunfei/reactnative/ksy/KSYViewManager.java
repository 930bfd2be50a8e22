/*
 * Connects a React Native native view named "KSY" to a camera live-streaming view. Props set in JS
 * go to setter methods that pass each value, sometimes after checking it, to the view's streamer.
 * JS commands arrive as the numeric ids from getCommandsMap and are routed to helper methods.
 * Streamer info and errors, finished recordings and screenshots go back to JS as "topChange"
 * events addressed to the view's id. The first view created initializes the device info tool that
 * setEncodeMethod later reads, and each view starts its camera preview only if camera and audio
 * permissions are already granted.
 */
package yunfei.reactnative.ksy;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.ksyun.media.streamer.util.device.DeviceInfo;
import com.ksyun.media.streamer.util.device.DeviceInfoTools;
import com.ksyun.media.streamer.util.e;
import com.ksyun.media.streamer.util.gles.GLRender;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class KSYViewManager extends SimpleViewManager<KSYView> {

    /**
     * Set only by the first createViewInstance call, so a non-null value means the device info
     * tool has already been initialized.
     */
    private ThemedReactContext reactContext;

    @Override
    public String getName() {
        // Also used as the log tag for every message in this class.
        return "KSY";
    }

    @Override
    protected KSYView createViewInstance(final ThemedReactContext reactContext) {
        // Only the first view initializes the device info tool. Later views skip this even if
        // their context differs.
        if (this.reactContext == null) {
            DeviceInfoTools.getInstance().init(reactContext);
            this.reactContext = reactContext;
        }

        final KSYView ksyView = new KSYView(reactContext);

        // Streamer callbacks become events whose "type" is a string ("onInfo" or "onError"),
        // unlike command results, which put an integer command id in "type".
        ksyView.setOnListener(new MyKSYStreamer.OnInfoListener() {
            @Override
            public void onInfo(int what, int msg1, int msg2) {
                WritableMap event = Arguments.createMap();
                event.putString("type", "onInfo");
                event.putInt("infoType", what);
                event.putInt("msg1", msg1);
                event.putInt("msg2", msg2);
                onReceiveNativeEvent(ksyView, event);
            }
        }, new MyKSYStreamer.OnErrorListener() {
            @Override
            public void onError(int what, int msg1, int msg2) {
                WritableMap event = Arguments.createMap();
                event.putString("type", "onError");
                event.putInt("errorType", what);
                event.putInt("msg1", msg1);
                event.putInt("msg2", msg2);
                onReceiveNativeEvent(ksyView, event);
            }
        });

        // Runs before the view is returned, so preview starts only if both permissions are already
        // granted at creation time.
        startCameraPreviewWithPermCheck(ksyView);
        Log.i(getName(), "createViewInstance: 完成");

        return ksyView;
    }

    @ReactProp(name = "waterMarkTime")
    public void waterMarkTime(KSYView view, ReadableMap waterMarkTime) {
        // The watermark is hidden when the prop is null, when "show" is null, or when "show" is
        // false. Otherwise every key read below must be present.
        if (waterMarkTime == null || waterMarkTime.isNull("show") || !waterMarkTime.getBoolean("show")) {
            view.mStreamer.hideWaterMarkTime();
        } else {
            // Color.parseColor throws IllegalArgumentException for color strings it does not
            // recognize. startTime is read as a double and truncated to a long.
            view.mStreamer.showWaterMarkTime((float) waterMarkTime.getDouble("x"), (float) waterMarkTime.getDouble("y"), (float) waterMarkTime.getDouble("w"), (float) waterMarkTime.getDouble("h"), (float) waterMarkTime.getDouble("fontSize"), Color.parseColor(waterMarkTime.getString("color")), (float) waterMarkTime.getDouble("alpha"), (long) waterMarkTime.getDouble("startTime"));
        }
    }

    @ReactProp(name = "waterMarkText")
    public void waterMarkText(KSYView view, ReadableMap waterMarkText) {
        // Uses the same show rules as the time watermark, but hides the logo watermark, which is
        // also the one this prop shows.
        if (waterMarkText == null || waterMarkText.isNull("show") || !waterMarkText.getBoolean("show")) {
            view.mStreamer.hideWaterMarkLogo();
            Log.i(getName(), "waterMarkText: 隐藏水印");
        } else {
            int textColor = Color.parseColor(waterMarkText.getString("textColor"));
            float fontSize = (float) waterMarkText.getDouble("fontSize");
            float width = (float) waterMarkText.getDouble("width");
            // The bitmap is built from the text, the parsed color and the font size, then handed
            // to the streamer as a logo image.
            Bitmap waterMark = e.a(waterMarkText.getString("text"), textColor, fontSize);
            // The bitmap is drawn at left and top with the given width, height and alpha.
            view.mStreamer.showWaterMarkLogo(waterMark, (float) waterMarkText.getDouble("left"), (float) waterMarkText.getDouble("top"), width, (float) waterMarkText.getDouble("height"), (float) waterMarkText.getDouble("alpha"));
            Log.i(getName(), "waterMarkText: 显示水印");
        }
    }

    @ReactProp(name = "encodeMethod")
    public void setEncodeMethod(KSYView view, int encodeMethod) {
        // 2 = hardware, 3 = software
        if (encodeMethod == 2) {
            // Only returns what the tool gathered after the init call in createViewInstance, so
            // this prop depends on a view having been created first.
            DeviceInfo deviceInfo = DeviceInfoTools.getInstance().getDeviceInfo();
            // With no device info available, a request for hardware encoding leaves the streamer's
            // encode method unchanged.
            if (deviceInfo != null) {
                // Hardware encoding is used only when the device reports H.264 encoding support as
                // 1. For example, a request for 2 on a device reporting 0 sets method 3.
                if (deviceInfo.encode_h264 == 1) {
                    Log.i(getName(), "setEncodeMethod: 硬件编码");
                    view.mStreamer.setEncodeMethod(2);
                } else {
                    Log.i(getName(), "setEncodeMethod: 软件编码");
                    view.mStreamer.setEncodeMethod(3);
                }
            }
        } else {
            // Any other value passes through unchecked, such as 1 (ENCODE_METHOD_SOFTWARE_COMPAT)
            // or 3.
            view.mStreamer.setEncodeMethod(encodeMethod);
        }
    }

    @ReactProp(name = "videoCodecId")
    public void setVideoCodecId(KSYView view, int videoCodecId) {
        view.mStreamer.setVideoCodecId(videoCodecId);
    }

    @ReactProp(name = "previewResolution")
    public void setPreviewResolution(KSYView view, int previewResolution) {
        view.mStreamer.setPreviewResolution(previewResolution);
    }

    @ReactProp(name = "targetResolution")
    public void setTargetResolution(KSYView view, int targetResolution) {
        view.mStreamer.setTargetResolution(targetResolution);
    }

    @ReactProp(name = "bwEstStrategy")
    public void setBwEstStrategy(KSYView view , int bwEstStrategy) {
        view.mStreamer.setBwEstStrategy(bwEstStrategy);
    }

    @ReactProp(name = "videoBitrate")
    public void setVideoBitrate(KSYView view, ReadableMap videoBitrate) {
        // When "kbps" is absent, zero or negative, the three-value form is used, and initVideoBps,
        // maxVideoBps and minVideoBps must all be present. They are passed in that order: init,
        // max, min.
        if (!videoBitrate.hasKey("kbps") || videoBitrate.getInt("kbps") <= 0) {
            view.mStreamer.setVideoBitrate(
                    videoBitrate.getInt("initVideoBps"),
                    videoBitrate.getInt("maxVideoBps"),
                    videoBitrate.getInt("minVideoBps")
            );
        } else {
            // A positive kbps, such as 800, takes precedence, and the three range keys are
            // ignored.
            view.mStreamer.setVideoBitrate(videoBitrate.getInt("kbps"));
        }
    }

    @ReactProp(name = "audioSampleRate")
    public void setAudioSampleRate(KSYView view, int audioSampleRate) {
        view.mStreamer.setAudioSampleRate(audioSampleRate);
    }

    @ReactProp(name = "rotateDegrees")
    public void setRotateDegrees(KSYView view, int rotateDegrees) {
        view.mStreamer.setRotateDegrees(rotateDegrees);
    }

    @ReactProp(name = "frontCameraMirror")
    public void setFrontCameraMirror(KSYView view, boolean frontCameraMirror) {
        view.mStreamer.setFrontCameraMirror(frontCameraMirror);
    }

    @ReactProp(name = "url")
    public void setUrl(KSYView view, String url) {
        view.mStreamer.setUrl(url);
    }

    @ReactProp(name = "previewFps")
    public void setPreviewFps(KSYView view, int previewFps) {
        view.mStreamer.setPreviewFps(previewFps);
    }

    @ReactProp(name = "targetFps")
    public void setTargetFps(KSYView view, int targetFps) {
        view.mStreamer.setTargetFps(targetFps);
    }

    @ReactProp(name = "audioBitrate")
    public void setAudioBitrate(KSYView view, int audioBitrate) {
        view.mStreamer.setAudioBitrate(audioBitrate);
    }

    @Override
    public Map<String, Integer> getCommandsMap() {
        // receiveCommand switches on these same numbers, and stopRecord and requestScreenShot read
        // them back as their event "type". Renumbering here therefore changes both the dispatch
        // and the event values JS sees.
        return MapBuilder.of(
                "startStream", 1,
                "stopStream", 2,
                "onDestroy", 3,
                "requestScreenShot", 4,
                "switchCamera", 5,
                "startRecord", 6,
                "stopRecord", 7
        );
    }

    @Override
    public void receiveCommand(KSYView view, int commandId, ReadableArray args) {
        // Ids not listed in the map fall through the switch and are ignored.
        switch (commandId) {
            case 1: startStream(view); break;
            case 2: stopStream(view); break;
            case 3: onDestroy(view); break;
            case 4: requestScreenShot(view); break;
            case 5: switchCamera(view); break;
            case 6: startRecord(view, args); break;
            case 7: stopRecord(view); break;
        }
    }

    private void startRecord(KSYView view, ReadableArray args) {
        // Recordings are always written under the app's cache directory.
        String cacheDir = view.mContext.getCacheDir().toString();
        // The first command argument is the file name, and it must be present.
        String fileName = args.getString(0);

        String filePath;

        // An empty name produces a random name: a UUID with its dashes removed (32 hex characters)
        // plus ".mp4". A given name is used exactly as sent, with no extension added.
        if (fileName.equals("")) {
            filePath = cacheDir + "/"+ UUID.randomUUID().toString().replace("-", "") + ".mp4";
        } else {
            filePath = cacheDir + "/" + fileName;
        }

        view.startRecord(filePath);
    }

    private void stopRecord(KSYView view) {
        // Uses the path the view reports, not the one built in startRecord, so the event names the
        // file the view actually closed.
        String filePath = view.stopRecord();

        WritableMap event = Arguments.createMap();
        event.putInt("type", getCommandsMap().get("stopRecord"));
        event.putString("filePath", "file://" + filePath);
        event.putInt("code", 0);

        onReceiveNativeEvent(view, event);
    }

    private void startStream(KSYView view) {
        view.mStreamer.startStream();
    }

    private void stopStream(KSYView view) {
        view.mStreamer.stopStream();
    }

    private void onDestroy(KSYView view) {
        view.onDestroy();
    }

    private void switchCamera(KSYView view) {
        Log.i(getName(), "switchCamera");
        view.mStreamer.switchCamera();
    }

    private void requestScreenShot(final KSYView view) {
        // The callback writes the bitmap as a JPEG at quality 100 to a new random file in the
        // cache dir. Once the file is closed it reports type 4, with code 0 and the path, or code
        // -1 and the message if there is no bitmap or the file cannot be opened or written.
        view.mStreamer.requestScreenShot(new GLRender.ScreenShotListener() {
            @Override
            public void onBitmapAvailable(Bitmap bitmap) {
                String cacheDir = view.mContext.getCacheDir().toString();
                // Each screenshot gets a fresh UUID-based name, so earlier captures are never
                // overwritten.
                String filePath = cacheDir + "/"+ UUID.randomUUID().toString().replace("-", "") + ".jpg";

                BufferedOutputStream bos = null;
                try {
                    File file = new File(filePath);
                    bos = new BufferedOutputStream(new FileOutputStream(file));
                    // A null bitmap and a failed compress both throw, so every failure reaches the
                    // single catch block that sends the code -1 event.
                    if (bitmap == null || !bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos)) {
                        throw new IOException("The screenshot bitmap could not be written");
                    }
                    // Closing before the event is sent flushes the buffered bytes, so the file is
                    // complete by the time JS receives its path.
                    bos.close();

                    WritableMap event = Arguments.createMap();
                    event.putInt("type", getCommandsMap().get("requestScreenShot"));
                    event.putString("filePath", "file://" + filePath);
                    event.putInt("code", 0);
                    onReceiveNativeEvent(view, event);
                } catch (IOException e) {
                    e.printStackTrace();

                    WritableMap event = Arguments.createMap();
                    event.putInt("type", getCommandsMap().get("requestScreenShot"));
                    event.putInt("code", -1);
                    event.putString("msg", e.getMessage());
                    onReceiveNativeEvent(view, event);
                } finally {
                    // On success the stream is already closed. After an error it is closed here, and
                    // a close failure is only logged.
                    if (bos != null) {
                        try {
                            bos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    // Both callbacks are empty. Every view registers this one listener, which the context keeps once.
    private final ActivityEventListener activityEventListener = new ActivityEventListener() {
        // Activity results are not handled, including any that follow the permission request
        // below.
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

        }

        public void onNewIntent(Intent intent) {
        }
    };

    private void startCameraPreviewWithPermCheck(final KSYView ksyView) {
        // Runs for every view. The listener object is shared, so each call registers the same
        // instance.
        ksyView.mContext.addActivityEventListener(activityEventListener);
        // Both checks use the current activity, so a view must be created while an activity is
        // attached.
        int cameraPerm = ActivityCompat.checkSelfPermission(ksyView.mContext.getCurrentActivity(),
                Manifest.permission.CAMERA);
        int audioPerm = ActivityCompat.checkSelfPermission(ksyView.mContext.getCurrentActivity(),
                Manifest.permission.RECORD_AUDIO);
        if (cameraPerm != PackageManager.PERMISSION_GRANTED ||
                audioPerm != PackageManager.PERMISSION_GRANTED) {

            // Below API 23 permissions cannot be requested at runtime, so the user only sees a
            // toast and a log entry, and preview is not started.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Log.e(getName(), "No CAMERA or AudioRecord permission, please check");
                Toast.makeText(ksyView.mContext.getApplicationContext(), "权限不足,请检查", Toast.LENGTH_LONG)
                        .show();
            } else {
                // Two permissions beyond the checked pair are also requested, with request code 1.
                // Preview is not started on this path.
                String[] permissions = {
                        Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE
                };
                ActivityCompat.requestPermissions(ksyView.mContext.getCurrentActivity(), permissions, 1);
            }
        } else {
            // Reached only when both camera and record-audio permissions are granted.
            ksyView.mStreamer.startCameraPreview();
        }
    }

    private void onReceiveNativeEvent(KSYView ksyView, WritableMap event) {
        // Every event from this manager, whatever its "type", goes out under the single name
        // "topChange", keyed by the view's React tag.
        ksyView.mContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                ksyView.getId(),
                "topChange",
                event);
    }

    @Override
    public Map<String, Object> getConstants() {
        // A new map is built on each call, and values are boxed Integers or Floats.
        Map<String, Object> constSet = new HashMap<>();

        constSet.put("ENCODE_METHOD_SOFTWARE_COMPAT", 1);
        constSet.put("ENCODE_METHOD_HARDWARE", 2);
        constSet.put("ENCODE_METHOD_SOFTWARE", 3);

        constSet.put("DECODE_METHOD_SOFTWARE", 1);
        constSet.put("DECODE_METHOD_HARDWARE", 2);

        constSet.put("CODEC_ID_AVC", 1);
        constSet.put("CODEC_ID_HEVC", 2);
        constSet.put("CODEC_ID_AAC", 256);

        constSet.put("VIDEO_RESOLUTION_360P", 0);
        constSet.put("VIDEO_RESOLUTION_480P", 1);
        constSet.put("VIDEO_RESOLUTION_540P", 2);
        constSet.put("VIDEO_RESOLUTION_720P", 3);
        constSet.put("VIDEO_RESOLUTION_1080P", 4);

        constSet.put("KSY_STREAMER_OPEN_STREAM_SUCCESS", 0);
        constSet.put("KSY_STREAMER_OPEN_FILE_SUCCESS", 1);
        constSet.put("KSY_STREAMER_FILE_RECORD_STOPPED", 2);
        constSet.put("KSY_STREAMER_CAMERA_INIT_DONE", 1000);
        // Two spellings map to the same code 1002, so JS can read either key.
        constSet.put("KSY_STREAMER_CAMERA_FACING_CHANGED", 1002);
        constSet.put("KSY_STREAMER_CAMERA_FACEING_CHANGED", 1002);
        constSet.put("KSY_STREAMER_FRAME_SEND_SLOW", 3001);
        constSet.put("KSY_STREAMER_EST_BW_RAISE", 3002);
        constSet.put("KSY_STREAMER_EST_BW_DROP", 3003);

        constSet.put("KSY_STREAMER_CAMERA_ERROR_UNKNOWN", -2001);
        constSet.put("KSY_STREAMER_CAMERA_ERROR_START_FAILED", -2002);
        constSet.put("KSY_STREAMER_CAMERA_ERROR_SERVER_DIED", -2006);
        constSet.put("KSY_STREAMER_CAMERA_ERROR_EVICTED", -2007);
        constSet.put("KSY_STREAMER_AUDIO_RECORDER_ERROR_START_FAILED", -2003);
        constSet.put("KSY_STREAMER_AUDIO_RECORDER_ERROR_UNKNOWN", -2005);

        constSet.put("KSY_STREAMER_VIDEO_ENCODER_ERROR_UNSUPPORTED", -1004);
        constSet.put("KSY_STREAMER_VIDEO_ENCODER_ERROR_UNKNOWN", -1003);
        constSet.put("KSY_STREAMER_AUDIO_ENCODER_ERROR_UNSUPPORTED", -1008);
        constSet.put("KSY_STREAMER_AUDIO_ENCODER_ERROR_UNKNOWN", -1011);

        constSet.put("KSY_STREAMER_FILE_PUBLISHER_ERROR_UNKNOWN", -4000);
        constSet.put("KSY_STREAMER_FILE_PUBLISHER_OPEN_FAILED", -4001);
        constSet.put("KSY_STREAMER_FILE_PUBLISHER_WRITE_FAILED", -4002);
        constSet.put("KSY_STREAMER_FILE_PUBLISHER_CLOSE_FAILED", -4003);
        constSet.put("KSY_STREAMER_FILE_PUBLISHER_FORMAT_NOT_SUPPORTED", -4004);

        constSet.put("KSY_STREAMER_ERROR_AV_ASYNC", -2004);
        constSet.put("KSY_STREAMER_ERROR_CONNECT_FAILED", -1006);
        constSet.put("KSY_STREAMER_ERROR_DNS_PARSE_FAILED", -1009);
        constSet.put("KSY_STREAMER_ERROR_PUBLISH_FAILED", -1010);
        constSet.put("KSY_STREAMER_ERROR_CONNECT_BREAKED", -1007);

        constSet.put("KSY_STREAMER_RTMP_ERROR_UNKNOWN", -3000);
        constSet.put("KSY_STREAMER_RTMP_ERROR_NonExistDomain", -3101);
        constSet.put("KSY_STREAMER_RTMP_ERROR_NonExistApplication", -3102);
        constSet.put("KSY_STREAMER_RTMP_ERROR_AlreadyExistStreamName", -3103);
        constSet.put("KSY_STREAMER_RTMP_ERROR_ForbiddenByBlacklist", -3104);
        constSet.put("KSY_STREAMER_RTMP_ERROR_InternalError", -3105);
        constSet.put("KSY_STREAMER_RTMP_ERROR_URLExpired", -3106);
        constSet.put("KSY_STREAMER_RTMP_ERROR_SignatureDoesNotMatch", -3107);
        constSet.put("KSY_STREAMER_RTMP_ERROR_InvalidAccessKeyId", -3108);
        constSet.put("KSY_STREAMER_RTMP_ERROR_BadParams", -3109);
        constSet.put("KSY_STREAMER_RTMP_ERROR_ForbiddenByRegion", -3110);
        constSet.put("KSY_STREAMER_RTMP_ERROR_GetUserIdFailed", -3111);
        constSet.put("KSY_STREAMER_RTMP_ERROR_AkAndUserIsNotMatch", -3112);
        constSet.put("KSY_STREAMER_RTMP_ERROR_GetServerInfoFailed", -3113);
        constSet.put("KSY_STREAMER_RTMP_ERROR_IllegalOutsideUrl", -3114);
        constSet.put("KSY_STREAMER_RTMP_ERROR_OutsideAuthFailed", -3115);
        constSet.put("KSY_STREAMER_RTMP_ERROR_SimpleAuthFailed", -3116);
        constSet.put("KSY_STREAMER_RTMP_ERROR_InvalidAuthType", -3117);
        constSet.put("KSY_STREAMER_RTMP_ERROR_IllegalUserId", -3118);

        constSet.put("DEFAULT_PREVIEW_RESOLUTION", 0);
        // The FPS and I-frame defaults are floats, while the bitrate and sample-rate defaults are
        // integers.
        constSet.put("DEFAULT_PREVIEW_FPS", 15.0F);
        constSet.put("DEFAULT_TARGET_RESOLUTION", 0);
        constSet.put("DEFAULT_TARGET_FPS", 15.0F);
        constSet.put("DEFAULT_IFRAME_INTERVAL", 3.0F);
        constSet.put("DEFAULT_MAX_VIDEO_BITRATE", 800000);
        constSet.put("DEFAULT_INIT_VIDEO_BITRATE", 600000);
        // The key is exported with this exact spelling, so JS must use it as written.
        constSet.put("DEFAILT_MIN_VIDEO_BITRATE", 200000);
        constSet.put("DEFAULT_AUDIO_BITRATE", 48000);
        constSet.put("DEFAULT_AUDIO_SAMPLE_RATE", 44100);
        constSet.put("DEFAULT_AUDIO_CHANNELS", 1);

        constSet.put("AUDIO_NS_LEVEL_0", 0);
        constSet.put("AUDIO_NS_LEVEL_1", 1);
        constSet.put("AUDIO_NS_LEVEL_2", 2);
        constSet.put("AUDIO_NS_LEVEL_3", 3);

        return constSet;
    }
}
