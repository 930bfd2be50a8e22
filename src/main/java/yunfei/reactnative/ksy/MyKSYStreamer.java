package yunfei.reactnative.ksy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ksyun.media.streamer.kit.KSYStreamer;
import com.ksyun.media.streamer.util.e;

import java.util.Locale;

/**
 * The SDK's streamer with a time watermark: the time elapsed since a start time, redrawn every
 * second.
 */
public class MyKSYStreamer extends KSYStreamer {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mWaterMarkTimeUpdater;

    public MyKSYStreamer(Context context) {
        super(context);
    }

    /**
     * startTime is in milliseconds since the epoch; the elapsed time is shown as HH:mm:ss.
     */
    public void showWaterMarkTime(final float x, final float y, final float w, final float h, final float fontSize, final int color, final float alpha, final long startTime) {
        hideWaterMarkTime();
        mWaterMarkTimeUpdater = new Runnable() {
            @Override
            public void run() {
                long seconds = (System.currentTimeMillis() - startTime) / 1000;
                String time = String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
                showWaterMarkTime(e.a(time, color, fontSize), x, y, w, h, alpha);
                mHandler.postDelayed(this, 1000);
            }
        };
        mWaterMarkTimeUpdater.run();
    }

    @Override
    public void hideWaterMarkTime() {
        if (mWaterMarkTimeUpdater != null) {
            mHandler.removeCallbacks(mWaterMarkTimeUpdater);
            mWaterMarkTimeUpdater = null;
        }
        super.hideWaterMarkTime();
    }
}
