package yunfei.reactnative.ksy;

import android.opengl.GLSurfaceView;

import com.facebook.react.uimanager.ThemedReactContext;

/**
 * The surface of one KSY component: the streamer draws its camera preview into it.
 */
public class KSYView extends GLSurfaceView {

    ThemedReactContext mContext;
    MyKSYStreamer mStreamer;
    private String mRecordFilePath;

    public KSYView(ThemedReactContext context) {
        super(context);
        mContext = context;
        mStreamer = new MyKSYStreamer(context);
        mStreamer.setDisplayPreview(this);
    }

    public void setOnListener(MyKSYStreamer.OnInfoListener onInfoListener, MyKSYStreamer.OnErrorListener onErrorListener) {
        mStreamer.setOnInfoListener(onInfoListener);
        mStreamer.setOnErrorListener(onErrorListener);
    }

    public void startRecord(String filePath) {
        mRecordFilePath = filePath;
        mStreamer.startRecord(filePath);
    }

    /**
     * Returns the path that the recording was written to.
     */
    public String stopRecord() {
        mStreamer.stopRecord();
        return mRecordFilePath;
    }

    public void onDestroy() {
        mStreamer.stopStream();
        mStreamer.release();
    }
}
