// Stand-in for the KSY live-streaming SDK's device info tools: reads the device's codec list.
package com.ksyun.media.streamer.util.device;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

public class DeviceInfoTools {

    private static final DeviceInfoTools INSTANCE = new DeviceInfoTools();

    private DeviceInfo mDeviceInfo;

    public static DeviceInfoTools getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        DeviceInfo deviceInfo = new DeviceInfo();
        for (MediaCodecInfo codec : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            for (String type : codec.getSupportedTypes()) {
                if (codec.isEncoder() && type.equalsIgnoreCase("video/avc")) {
                    deviceInfo.encode_h264 = 1;
                }
            }
        }
        mDeviceInfo = deviceInfo;
    }

    // Null until init has run.
    public DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }
}
