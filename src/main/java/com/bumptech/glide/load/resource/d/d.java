package com.bumptech.glide.load.resource.d;

import android.graphics.Bitmap;

import com.bumptech.glide.load.ResourceEncoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.load.resource.gifbitmap.GifBitmapWrapper;

import java.io.OutputStream;

/**
 * Encodes a wrapper by delegating to exactly one of two encoders, depending on which resource the
 * wrapper holds.
 */
public class d implements ResourceEncoder {

    private final ResourceEncoder<Bitmap> a;

    private final ResourceEncoder<GifDrawable> b;

    private String c;

    public d(ResourceEncoder<Bitmap> bitmapEncoder, ResourceEncoder<GifDrawable> gifEncoder) {
        this.a = bitmapEncoder;
        this.b = gifEncoder;
    }

    public boolean a(Resource<GifBitmapWrapper> resource, OutputStream os) {
        GifBitmapWrapper wrapper = resource.get();
        Resource<Bitmap> bitmapResource = wrapper.getBitmapResource();
        // A present bitmap resource always wins. The gif encoder runs only when
        // getBitmapResource() is null.
        boolean encoded = bitmapResource != null ? this.a.encode(bitmapResource, os) : this.b.encode(wrapper.getGifResource(), os);
        return encoded;
    }

    @Override
    public boolean encode(Object data, OutputStream os) {
        // The raw cast means any argument that isn't a Resource throws ClassCastException.
        return a((Resource) data, os);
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
