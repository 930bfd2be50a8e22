// Stand-in for the KSY live-streaming SDK's GL renderer: only its screenshot callback.
package com.ksyun.media.streamer.util.gles;

import android.graphics.Bitmap;

public class GLRender {

    public interface ScreenShotListener {
        void onBitmapAvailable(Bitmap bitmap);
    }
}
