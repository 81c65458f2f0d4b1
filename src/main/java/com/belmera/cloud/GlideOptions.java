package com.belmera.cloud;

import com.bumptech.glide.request.RequestOptions;

/**
 * The app's RequestOptions type, the one GlideRequests stores.
 */
public final class GlideOptions extends RequestOptions {
}
