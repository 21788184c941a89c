package com.zalterel.pfmuscle.util;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * Glide's annotation processor generates GlideApp (and its request classes) in this package from
 * this module. Glide's defaults are kept.
 */
@GlideModule
public final class PFMuscleGlideModule extends AppGlideModule {
}
