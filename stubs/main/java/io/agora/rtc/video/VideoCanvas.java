package io.agora.rtc.video;

import android.view.View;

/** Stand-in for Agora RTC 3.x's VideoCanvas: the view a user's video is drawn in. */
public class VideoCanvas {
    public static final int RENDER_MODE_HIDDEN = 1;

    /**
     * The arguments are dropped, unlike the SDK's class.
     */
    public VideoCanvas(View view, int renderMode, int uid) {
    }
}
