package com.mivorio.dev546104.app987706;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Only field g of the builder changes; other settings keep their values.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
