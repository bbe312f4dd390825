/*
 * Glide's annotation processor generates the GlideApp entry point from this module.
 */
package com.fenbenor.extension

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

@GlideModule
class CAppGlideModule : AppGlideModule() {}
