package io.agora.rtc.video;

/** Stand-in for Agora RTC 3.x's VideoEncoderConfiguration: the size, rate and mode the app names. */
public class VideoEncoderConfiguration {
    public static class VideoDimensions {
    }

    public enum FRAME_RATE {
        FRAME_RATE_FPS_15
    }

    public enum ORIENTATION_MODE {
        ORIENTATION_MODE_ADAPTIVE
    }

    public static final VideoDimensions VD_640x360 = new VideoDimensions();
    public static final int STANDARD_BITRATE = 0;

    /**
     * The arguments are dropped here, while the SDK's class keeps them in public fields.
     */
    public VideoEncoderConfiguration(VideoDimensions dimensions, FRAME_RATE frameRate, int bitrate,
                                     ORIENTATION_MODE orientationMode) {
    }
}
