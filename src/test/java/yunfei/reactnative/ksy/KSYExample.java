package yunfei.reactnative.ksy;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;

import com.facebook.react.bridge.JavaOnlyMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example: plays the host app that registers KSYPackage and renders
 * <KSY url=... targetResolution=... waterMarkText=... onChange=.../>, then sends the commands that
 * JS sends with UIManager.dispatchViewManagerCommand. Each onChange event is printed.
 * Run: mvn -q test -Dtest=KSYExample
 */
@RunWith(RobolectricTestRunner.class)
public class KSYExample {

    @Test
    public void run() {
        try (Host host = new Host(CAMERA, RECORD_AUDIO)) {
            System.out.println("NativeModules.KSY: " + new KSYPackage().createNativeModules(host.appContext).get(0).getName());
            KSYView view = host.createView(1);
            host.setProps(view, "url", "rtmp://localhost/live/demo", "targetResolution", 3, "encodeMethod", 2,
                    "videoBitrate", JavaOnlyMap.of("kbps", 800),
                    "waterMarkText", JavaOnlyMap.of("show", true, "text", "KSY", "textColor", "#FFFFFF", "fontSize", 24,
                            "left", 0.05, "top", 0.05, "width", 0.2, "height", 0.05, "alpha", 1));
            host.command(view, "startStream");
            host.command(view, "switchCamera");
            host.command(view, "startRecord", "clip.mp4");
            host.command(view, "stopRecord");
            host.command(view, "requestScreenShot");
            host.command(view, "stopStream");
            host.command(view, "onDestroy");
        }
    }
}
