package com.mivorio.dev628657.app615407;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Applies the decode format used for images loaded by Glide.
 */
public class GlideConfiguration implements a
{
    @Override
    public final void a(final f_2 builder)
    {
        // ARGB_8888 uses 4 bytes per pixel, so a 1000x1000 image decodes to 4,000,000 bytes.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
