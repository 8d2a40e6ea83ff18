/*
 * Sets Glide to prefer the ARGB_8888 format when decoding images, and adds no components of its
 * own.
 */
package com.mivorio.dev628657.app615407;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

/**
 * Applies the decode format used for images loaded by Glide.
 */
public class GlideConfiguration implements GlideModule
{
    @Override
    public final void applyOptions(final Context context, final GlideBuilder builder)
    {
        // ARGB_8888 keeps alpha and full color at four bytes per pixel, trading memory for
        // quality.
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(final Context context, final Glide glide)
    {
    }
}
