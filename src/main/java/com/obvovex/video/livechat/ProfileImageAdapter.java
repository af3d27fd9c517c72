/*
 * RecyclerView adapter over a list of image addresses. Each row inflates item_profile_image, and
 * ImageLoader loads the address at that row's position. The only per-adapter choice is fullWidth,
 * which is applied to a row's width when its view is created.
 */
package com.obvovex.video.livechat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.common.ImageLoader;

import java.util.List;

/**
 * The photo strip of a profile: one picture per row of a horizontal list. With fullWidth each
 * picture takes the strip's whole width, so the snap helper shows one at a time.
 */
public class ProfileImageAdapter extends RecyclerView.Adapter<ProfileImageAdapter.ImageHolder> {
    private final Context context;
    private final List<String> images;
    private final boolean fullWidth;

    public ProfileImageAdapter(Context context, List<String> images, boolean fullWidth) {
        this.context = context;
        this.images = images;
        this.fullWidth = fullWidth;
    }

    @Override
    public ImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_profile_image, parent, false);
        if (fullWidth) {
            // Before the list is laid out its measured width is 0, so MATCH_PARENT is used
            // instead. A measured width is fixed at creation and is not updated if the list later
            // resizes.
            view.getLayoutParams().width = parent.getMeasuredWidth() > 0
                    ? parent.getMeasuredWidth() : ViewGroup.LayoutParams.MATCH_PARENT;
        }
        return new ImageHolder(view);
    }

    @Override
    public void onBindViewHolder(ImageHolder holder, int position) {
        ImageLoader.loadImage(holder.image, images.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows, so onBindViewHolder is never reached for it.
        return images == null ? 0 : images.size();
    }

    static class ImageHolder extends RecyclerView.ViewHolder {
        final ImageView image;

        ImageHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.profile_image);
        }
    }
}
