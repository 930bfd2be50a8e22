// Stand-in for the KSY live-streaming SDK's device info: what the device's codecs can do.
package com.ksyun.media.streamer.util.device;

public class DeviceInfo {
    // 1 when the device has an H.264 (video/avc) encoder, else 0.
    public int encode_h264;
}
