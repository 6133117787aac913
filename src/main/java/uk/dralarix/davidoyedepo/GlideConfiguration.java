package uk.dralarix.davidoyedepo;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Sets the decode format for the builder it is passed.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

    @Override
    public final void a(f_2 builder) {
        // Requests PREFER_ARGB_8888, 32 bits per pixel.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
