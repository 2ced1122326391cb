/*
 * Adapts PictureSelector's ImageEngine to Glide. Plain loads fetch the url at its natural size,
 * and sized loads apply an override only when both bounds are positive. Album covers and grid
 * cells share one center-cropped bitmap load. Pause and resume forward to Glide's request manager
 * for the given context.
 */
package com.galrovex.uniplugin_media_picker;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.luck.picture.lib.engine.ImageEngine;

final class GlideImageEngine implements ImageEngine {
    @Override
    public void loadImage(Context context, String url, ImageView imageView) {
        Glide.with(imageView).load(url).into(imageView);
    }

    @Override
    public void loadImage(Context context, ImageView imageView, String url, int maxWidth, int maxHeight) {
        // A zero or negative bound on either side means no size limit, so the load falls back to
        // the unsized overload.
        if (maxWidth > 0 && maxHeight > 0) {
            Glide.with(imageView).load(url).override(maxWidth, maxHeight).into(imageView);
            return;
        }
        loadImage(context, url, imageView);
    }

    @Override
    public void loadAlbumCover(Context context, String url, ImageView imageView) {
        Glide.with(imageView).asBitmap().load(url).centerCrop().into(imageView);
    }

    @Override
    public void loadGridImage(Context context, String url, ImageView imageView) {
        loadAlbumCover(context, url, imageView);
    }

    @Override
    public void pauseRequests(Context context) {
        Glide.with(context).pauseRequests();
    }

    @Override
    public void resumeRequests(Context context) {
        Glide.with(context).resumeRequests();
    }
}
