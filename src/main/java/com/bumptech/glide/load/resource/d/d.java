package com.bumptech.glide.load.resource.d;

import android.graphics.Bitmap;

import com.bumptech.glide.load.b.l;

import java.io.OutputStream;

/**
 * Encodes a wrapper by delegating to exactly one of two encoders, depending on which resource the
 * wrapper holds.
 */
public class d implements com.bumptech.glide.load.f {

    private final com.bumptech.glide.load.f<Bitmap> a;

    private final com.bumptech.glide.load.f<com.bumptech.glide.load.resource.c.b> b;

    private String c;

    public d(com.bumptech.glide.load.f<Bitmap> bitmapEncoder, com.bumptech.glide.load.f<com.bumptech.glide.load.resource.c.b> gifEncoder) {
        this.a = bitmapEncoder;
        this.b = gifEncoder;
    }

    public boolean a(l<a_2> resource, OutputStream os) {
        a_2 wrapper = resource.b();
        l<Bitmap> bitmapResource = wrapper.b();
        // A present bitmap resource always wins. The gif encoder runs only when b() is null.
        boolean encoded = bitmapResource != null ? this.a.encode(bitmapResource, os) : this.b.encode(wrapper.c(), os);
        return encoded;
    }

    @Override
    public boolean encode(Object data, OutputStream os) {
        // The raw cast means any argument that isn't an l throws ClassCastException.
        return a((l) data, os);
    }

    @Override
    public String getId() {
        // Built on the first call. The bitmap encoder's id comes first here.
        if (this.c == null) {
            this.c = this.a.getId() + this.b.getId();
        }
        return this.c;
    }
}
