/*
 * Tests KSYViewManager end to end through Host: each test builds a view, usually swaps its
 * streamer for a Mockito spy, then sets props or sends commands. It checks which streamer setters
 * and actions they reach and which onChange events come back. The stub streamer posts its listener
 * callbacks to the main looper, and Host drains that looper after every step. Events are compared
 * as JavaOnlyMap values, so key order does not matter but every key and value does.
 */
package yunfei.reactnative.ksy;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;

import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.bridge.JavaOnlyMap;
import com.ksyun.media.streamer.util.device.DeviceInfoTools;
import com.ksyun.media.streamer.util.e;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class KSYPackageTest {

    /**
     * Set by each test that needs one and closed after it.
     */
    private Host host;

    @After
    public void closeHost() {
        // The package test never builds a host, so this field can be null here.
        if (host != null) {
            host.close();
        }
    }

    /** A view with camera and audio granted, whose streamer is spied on from here. */
    private KSYView grantedView() {
        host = new Host(CAMERA, RECORD_AUDIO);
        KSYView view = host.createView(7);
        // Drops the preview-started event from creation, so each test's own events start at index
        // 0.
        host.events.clear();
        // Later props and commands reach the spy because they read this field. Mockito's spy
        // copies the real streamer's fields, so listeners, url and resolution set at creation
        // still apply. Calls made during creation are not recorded.
        view.mStreamer = spy(view.mStreamer);
        return view;
    }

    private static JavaOnlyMap event(Object... keysAndValues) {
        return JavaOnlyMap.of(keysAndValues);
    }

    @Test
    public void packageGivesReactNativeTheKsyManagerAndItsConstants() {
        KSYPackage ksyPackage = new KSYPackage();
        // KSYPackage ignores the context, so null is enough here.
        KSYViewManager manager = (KSYViewManager) ksyPackage.createViewManagers(null).get(0);
        BaseJavaModule module = (BaseJavaModule) ksyPackage.createNativeModules(null).get(0);
        assertEquals("KSY", manager.getName());
        assertEquals("KSY", module.getName());
        // Equal constants show that the module handed to NativeModules is the same kind of manager
        // that the view registry gets.
        assertEquals(manager.getConstants(), module.getConstants());
    }

    @Test
    public void constantsAndCommandsAreAsWrittenAndUnknownCommandsDoNothing() {
        KSYView view = grantedView();
        assertEquals(1002, host.manager.getConstants().get("KSY_STREAMER_CAMERA_FACEING_CHANGED"));
        assertEquals(15.0F, host.manager.getConstants().get("DEFAULT_PREVIEW_FPS"));
        assertEquals(-1006, host.manager.getConstants().get("KSY_STREAMER_ERROR_CONNECT_FAILED"));
        assertEquals(7, (int) host.manager.getCommandsMap().get("stopRecord"));

        // 99 maps to no command and args are null; neither a streamer call nor an event may
        // follow.
        host.manager.receiveCommand(view, 99, null);
        host.idle();
        verifyNoInteractions(view.mStreamer);
        assertTrue(host.events.isEmpty());
    }

    @Test
    public void grantedViewStartsPreviewAndReportsIt() {
        host = new Host(CAMERA, RECORD_AUDIO);
        host.createView(7);
        // DeviceInfoTools gives null until init has run, so a non-null value shows that view
        // creation initialized it.
        assertNotNull(DeviceInfoTools.getInstance().getDeviceInfo());
        // 1000 is what startCameraPreview reports; the listener turns it into an onInfo event with
        // both messages 0.
        assertEquals(event("type", "onInfo", "infoType", 1000, "msg1", 0, "msg2", 0), host.events.get(0));
    }

    @Test
    public void viewWithoutPermissionsRequestsThemAndStartsNoPreview() {
        // RECORD_AUDIO is missing, so the view asks for all four permissions under request code 1
        // and posts no preview event.
        host = new Host(CAMERA);
        host.createView(7);
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{CAMERA, RECORD_AUDIO, READ_EXTERNAL_STORAGE, READ_PHONE_STATE}, request.requestedPermissions);
        assertTrue(host.events.isEmpty());
    }

    @Test
    public void streamSettingsReachTheStreamer() {
        KSYView view = grantedView();
        // Each prop should reach its setter once with the same value.
        host.setProps(view, "videoCodecId", 2, "previewResolution", 3, "targetResolution", 4, "bwEstStrategy", 1,
                "audioSampleRate", 48000, "rotateDegrees", 90, "frontCameraMirror", true, "url", "rtmp://localhost/live/a",
                "previewFps", 20, "targetFps", 25, "audioBitrate", 64000);
        verify(view.mStreamer).setVideoCodecId(2);
        verify(view.mStreamer).setPreviewResolution(3);
        verify(view.mStreamer).setTargetResolution(4);
        verify(view.mStreamer).setBwEstStrategy(1);
        verify(view.mStreamer).setAudioSampleRate(48000);
        verify(view.mStreamer).setRotateDegrees(90);
        verify(view.mStreamer).setFrontCameraMirror(true);
        verify(view.mStreamer).setUrl("rtmp://localhost/live/a");
        verify(view.mStreamer).setPreviewFps(20);
        verify(view.mStreamer).setTargetFps(25);
        verify(view.mStreamer).setAudioBitrate(64000);
    }

    @Test
    public void encodeMethodFallsBackToSoftwareWithoutAnAvcEncoder() {
        KSYView view = grantedView();
        host.setProps(view, "encodeMethod", 2);
        verify(view.mStreamer).setEncodeMethod(3);
        host.setProps(view, "encodeMethod", 1);
        verify(view.mStreamer).setEncodeMethod(1);
    }

    @Test
    public void encodeMethodIsHardwareWithAnAvcEncoder() {
        // Must run before grantedView: the device info reads the codec list when the view is
        // created.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1280, 720)).setIsEncoder(true)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]).setColorFormats(new int[0]).build()).build());
        KSYView view = grantedView();
        host.setProps(view, "encodeMethod", 2);
        verify(view.mStreamer).setEncodeMethod(2);
    }

    @Test
    public void videoBitrateIsOneKbpsValueOrTheTriple() {
        KSYView view = grantedView();
        // A non-zero kbps uses the one-value setter. With kbps 0 the three bps values go in the
        // order init, max, min.
        host.setProps(view, "videoBitrate", JavaOnlyMap.of("kbps", 500));
        verify(view.mStreamer).setVideoBitrate(500);
        host.setProps(view, "videoBitrate", JavaOnlyMap.of("kbps", 0, "initVideoBps", 600000, "maxVideoBps", 800000, "minVideoBps", 200000));
        verify(view.mStreamer).setVideoBitrate(600000, 800000, 200000);
    }

    @Test
    public void timeWaterMarkShowsElapsedTimeEverySecondUntilHidden() {
        KSYView view = grantedView();
        // CALLS_REAL_METHODS records calls to e.a while still drawing real bitmaps. Closing the
        // mock ends the recording, so later tests see the plain class.
        try (MockedStatic<e> text = mockStatic(e.class, Mockito.CALLS_REAL_METHODS)) {
            host.setProps(view, "waterMarkTime", JavaOnlyMap.of("show", true, "x", 0.1, "y", 0.2, "w", 0.3, "h", 0.05,
                    "fontSize", 24, "color", "#FF0000", "alpha", 0.8, "startTime", System.currentTimeMillis() - 3_665_400.0));
            text.verify(() -> e.a("01:01:05", Color.RED, 24f));
        }
        // The first draw happens at once, not after a delay.
        verify(view.mStreamer).showWaterMarkTime(any(Bitmap.class), eq(0.1f), eq(0.2f), eq(0.3f), eq(0.05f), eq(0.8f));
        // One second runs the re-posted updater exactly once, which makes two draws in total.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        verify(view.mStreamer, times(2)).showWaterMarkTime(any(Bitmap.class), eq(0.1f), eq(0.2f), eq(0.3f), eq(0.05f), eq(0.8f));

        host.setProps(view, "waterMarkTime", JavaOnlyMap.of("show", false));
        // Clearing here also removes the hide call from show false, so the verify below counts
        // only the hide caused by the null prop.
        clearInvocations(view.mStreamer);
        // Three seconds of clock would give three draws if the updater were still posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        verify(view.mStreamer, never()).showWaterMarkTime(any(Bitmap.class), Mockito.anyFloat(), Mockito.anyFloat(), Mockito.anyFloat(), Mockito.anyFloat(), Mockito.anyFloat());
        host.setProps(view, "waterMarkTime", null);
        verify(view.mStreamer).hideWaterMarkTime();
    }

    @Test
    public void textWaterMarkTakesTheLogoSlotUntilHidden() {
        KSYView view = grantedView();
        host.setProps(view, "waterMarkText", JavaOnlyMap.of("show", true, "text", "live", "textColor", "#FFFFFF",
                "fontSize", 30, "left", 0.05, "top", 0.1, "width", 0.2, "height", 0.06, "alpha", 1));
        // A text watermark is drawn through the logo slot, with left, top, width, height and alpha
        // as floats.
        verify(view.mStreamer).showWaterMarkLogo(any(Bitmap.class), eq(0.05f), eq(0.1f), eq(0.2f), eq(0.06f), eq(1f));
        host.setProps(view, "waterMarkText", JavaOnlyMap.of("show", false));
        verify(view.mStreamer).hideWaterMarkLogo();
    }

    @Test
    public void streamCommandsPushToTheUrlAndStop() {
        KSYView view = grantedView();
        host.setProps(view, "url", "rtmp://localhost/live/a");
        host.command(view, "startStream");
        // With a url set, the stub reports info 0, which JS gets as onInfo.
        assertEquals(event("type", "onInfo", "infoType", 0, "msg1", 0, "msg2", 0), host.events.get(0));
        host.command(view, "stopStream");
        verify(view.mStreamer).stopStream();
    }

    @Test
    public void streamErrorsReachJsAsOnErrorEvents() {
        KSYView view = grantedView();
        host.command(view, "startStream");
        // No url was set, so the stub reports error -1006, which JS gets as onError under
        // errorType.
        assertEquals(event("type", "onError", "errorType", -1006, "msg1", 0, "msg2", 0), host.events.get(0));
    }

    @Test
    public void switchCameraFlipsTheCamera() {
        KSYView view = grantedView();
        host.command(view, "switchCamera");
        verify(view.mStreamer).switchCamera();
        // 1002 is what switchCamera reports.
        assertEquals(1002, host.events.get(0).getInt("infoType"));
    }

    @Test
    public void recordingGoesToTheCacheDirAndStopReportsItsFile() {
        KSYView view = grantedView();
        String cacheDir = host.context.getCacheDir().toString();
        host.command(view, "startRecord", "clip.mp4");
        // A relative name is placed in the context's cache directory.
        verify(view.mStreamer).startRecord(cacheDir + "/clip.mp4");
        host.command(view, "stopRecord");
        verify(view.mStreamer).stopRecord();
        assertTrue(host.events.contains(event("type", 7, "filePath", "file://" + cacheDir + "/clip.mp4", "code", 0)));

        host.command(view, "startRecord", "");
        // An empty name is replaced by 32 lowercase hex characters plus .mp4.
        verify(view.mStreamer).startRecord(Mockito.matches(cacheDir + "/[0-9a-f]{32}\\.mp4"));
    }

    @Test
    public void screenShotIsWrittenToTheCacheDirAndReported() throws Exception {
        KSYView view = grantedView();
        // The stub posts its bitmap to the main looper; command drains it, so the type 4 event is
        // already there.
        host.command(view, "requestScreenShot");
        JavaOnlyMap shot = host.events.get(0);
        assertEquals(4, shot.getInt("type"));
        assertEquals(0, shot.getInt("code"));
        File file = new File(shot.getString("filePath").substring("file://".length()));
        assertEquals(host.context.getCacheDir(), file.getParentFile());
        assertTrue(Files.size(file.toPath()) > 0);
    }

    @Test
    public void screenShotReportsCodeMinusOneWhenItsFileCannotBeOpened() throws Exception {
        KSYView view = grantedView();
        File cacheDir = host.context.getCacheDir();
        // Replacing the cache directory with a plain file makes opening the screenshot file inside
        // it fail.
        assertTrue(cacheDir.delete() && cacheDir.createNewFile());
        host.command(view, "requestScreenShot");
        JavaOnlyMap shot = host.events.get(0);
        assertEquals(4, shot.getInt("type"));
        assertEquals(-1, shot.getInt("code"));
        assertNotNull(shot.getString("msg"));
        assertFalse(shot.hasKey("filePath"));
    }

    @Test
    public void onDestroyStopsAndReleasesTheStreamer() {
        KSYView view = grantedView();
        // onDestroy goes to KSYView.onDestroy, which stops the stream before releasing the
        // streamer.
        host.command(view, "onDestroy");
        verify(view.mStreamer).stopStream();
        verify(view.mStreamer).release();
    }
}
