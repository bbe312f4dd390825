package com.fenbenor.extension;

import com.bumptech.glide.request.RequestOptions;

/**
 * The options type GlideRequests stores (what Glide's annotation processor would generate): plain
 * RequestOptions, no extensions are registered.
 */
public final class GlideOptions extends RequestOptions {
}
