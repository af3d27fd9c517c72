/*
 * All the work happens in the constructor, which builds and shows the dialog at once. The caller
 * keeps no handle to it and learns that it closed only through onDismiss. The layout passed in
 * must contain the ids photo_full and photo_close.
 */
package com.obvovex.video.livechat.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.widget.ImageView;

import com.obvovex.video.livechat.R;

import app.common.ImageLoader;

/**
 * Shows a profile photo full screen: the small picture at once, then the full image from its
 * (percent-encoded) URL when there is one. A tap on the close button or Back dismisses it.
 */
public class PhotoPopup {
    public PhotoPopup(Activity activity, int layoutRes, ImageView source, String imageUrl,
                      DialogInterface.OnDismissListener onDismiss) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(layoutRes);
        ImageView photo = dialog.findViewById(R.id.photo_full);
        photo.setImageDrawable(source.getDrawable());
        if (imageUrl != null && !imageUrl.isEmpty()) {
            // Uri.decode turns the percent-encoded URL back into plain text before loading. A null
            // or empty URL leaves only the copied drawable.
            ImageLoader.loadImage(photo, Uri.decode(imageUrl));
        }
        dialog.findViewById(R.id.photo_close).setOnClickListener(v -> dialog.dismiss());
        dialog.setOnDismissListener(onDismiss);
        dialog.show();
    }
}
