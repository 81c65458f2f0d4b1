/*
 * Narrows Glide's RequestBuilder so that each chainable option returns GlideRequest instead of the
 * base type. That keeps calls such as load(url).placeholder(id).override(w, h) in one typed chain.
 * Every method here only forwards to the superclass and casts the result. The cast holds because
 * the base builder returns its own instance from these calls, and clone keeps the runtime class.
 */
package com.belmera.cloud;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
    /**
     * Package-private; in this code, GlideRequests.as is where instances get built.
     */
    GlideRequest(Glide builder, RequestManager model, Class<TranscodeType> resource, Context context) {
        super(builder, model, resource, context);
    }

    /**
     * Glide expects the multiplier to lie between 0 and 1 and rejects values outside that range.
     */
    public GlideRequest<TranscodeType> sizeMultiplier(float sizeMultiplier) {
        return (GlideRequest<TranscodeType>) super.sizeMultiplier(sizeMultiplier);
    }

    public GlideRequest<TranscodeType> useAnimationPool(boolean useAnimationPool) {
        return (GlideRequest<TranscodeType>) super.useAnimationPool(useAnimationPool);
    }

    /**
     * Chooses which data (source, decoded result, both or none) Glide keeps in its disk cache for
     * this load.
     */
    public GlideRequest<TranscodeType> diskCacheStrategy(DiskCacheStrategy strategy) {
        return (GlideRequest<TranscodeType>) super.diskCacheStrategy(strategy);
    }

    public GlideRequest<TranscodeType> priority(Priority priority) {
        return (GlideRequest<TranscodeType>) super.priority(priority);
    }

    public GlideRequest<TranscodeType> placeholder(int resourceId) {
        return (GlideRequest<TranscodeType>) super.placeholder(resourceId);
    }

    public GlideRequest<TranscodeType> error(int resourceId) {
        return (GlideRequest<TranscodeType>) super.error(resourceId);
    }

    public GlideRequest<TranscodeType> skipMemoryCache(boolean skipMemoryCache) {
        return (GlideRequest<TranscodeType>) super.skipMemoryCache(skipMemoryCache);
    }

    /**
     * Fixes the decoded size in pixels instead of taking it from the target view.
     */
    public GlideRequest<TranscodeType> override(int width, int height) {
        return (GlideRequest<TranscodeType>) super.override(width, height);
    }

    /**
     * Mixed into the cache key, so a changed signature such as
     * MoonlightGlideModule.WeeklyCacheSignature stops older cached entries from matching.
     */
    public GlideRequest<TranscodeType> signature(Key signature) {
        return (GlideRequest<TranscodeType>) super.signature(signature);
    }

    public GlideRequest<TranscodeType> set(Option option, Object value) {
        return (GlideRequest<TranscodeType>) super.set(option, value);
    }

    public GlideRequest<TranscodeType> decode(Class resourceClass) {
        return (GlideRequest<TranscodeType>) super.decode(resourceClass);
    }

    public GlideRequest<TranscodeType> downsample(DownsampleStrategy strategy) {
        return (GlideRequest<TranscodeType>) super.downsample(strategy);
    }

    public GlideRequest<TranscodeType> optionalCenterCrop() {
        return (GlideRequest<TranscodeType>) super.optionalCenterCrop();
    }

    public GlideRequest<TranscodeType> optionalFitCenter() {
        return (GlideRequest<TranscodeType>) super.optionalFitCenter();
    }

    public GlideRequest<TranscodeType> optionalCenterInside() {
        return (GlideRequest<TranscodeType>) super.optionalCenterInside();
    }

    public GlideRequest<TranscodeType> transform(Transformation transformation) {
        return (GlideRequest<TranscodeType>) super.transform(transformation);
    }

    /**
     * After locking, Glide throws if any further change is attempted on these options.
     */
    public GlideRequest<TranscodeType> lock() {
        return (GlideRequest<TranscodeType>) super.lock();
    }

    /**
     * Merges the given options onto this builder's; options set in requestOptions take precedence
     * where both set a value.
     */
    public GlideRequest<TranscodeType> apply(BaseRequestOptions requestOptions) {
        return (GlideRequest<TranscodeType>) super.apply(requestOptions);
    }

    /**
     * Adds to any listeners already registered instead of replacing them.
     */
    public GlideRequest<TranscodeType> addListener(RequestListener requestListener) {
        return (GlideRequest<TranscodeType>) super.addListener(requestListener);
    }

    /**
     * Loads a copy scaled by this factor first and shows it until the full image is ready.
     */
    public GlideRequest<TranscodeType> thumbnail(float sizeMultiplier) {
        return (GlideRequest<TranscodeType>) super.thumbnail(sizeMultiplier);
    }

    public GlideRequest<TranscodeType> load(Object model) {
        return (GlideRequest<TranscodeType>) super.load(model);
    }

    /**
     * A separate String overload, so string URLs resolve to this typed method rather than
     * load(Object).
     */
    public GlideRequest<TranscodeType> load(String string) {
        return (GlideRequest<TranscodeType>) super.load(string);
    }

    /**
     * The copy can be changed on its own without affecting this builder, which suits reusing a
     * base request.
     */
    public GlideRequest<TranscodeType> clone() {
        return (GlideRequest<TranscodeType>) super.clone();
    }
}
