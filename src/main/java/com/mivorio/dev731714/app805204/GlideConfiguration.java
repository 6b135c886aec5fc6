package com.mivorio.dev731714.app805204;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Images decode in 32-bit ARGB for full colour quality at the cost of memory.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
