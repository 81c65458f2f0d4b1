/*
 * Extends Glide's RequestManager so that request-starting calls hand back GlideRequest builders,
 * and any default options set on it are stored as GlideOptions.
 */
package com.belmera.cloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public class GlideRequests extends RequestManager {

    public GlideRequests(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    public GlideRequest<Bitmap> asBitmap() {
        return (GlideRequest) super.asBitmap();
    }

    public GlideRequest<Drawable> asDrawable() {
        return (GlideRequest) super.asDrawable();
    }

    public GlideRequest<Drawable> load(String string) {
        return (GlideRequest) super.load(string);
    }

    /**
     * The superclass's asBitmap, asDrawable and load build their builders through as, so
     * overriding it makes them produce GlideRequest objects; the casts above rely on that.
     */
    public GlideRequest as(Class resourceClass) {
        return new GlideRequest(this.glide, this, resourceClass, this.context);
    }

    protected void setRequestOptions(RequestOptions toSet) {
        // Options that are plain RequestOptions are first applied onto a new GlideOptions and
        // stored in that form.
        if (toSet instanceof GlideOptions) {
            super.setRequestOptions(toSet);
        } else {
            super.setRequestOptions(new GlideOptions().apply(toSet));
        }
    }
}
