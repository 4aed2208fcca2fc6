package com.calvonor.ahsanstudio.app354;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    @Override
    public final void a(GlideBuilder builder) {
        // Asks for full 32-bit ARGB colour instead of a smaller decode format.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
