/*
 * Encodes a GifBitmapWrapper resource by handing it to either a bitmap encoder or a gif encoder,
 * depending on which resource the wrapper holds, and returns that encoder's success flag. The id
 * joins the ids of both encoders.
 */
package com.bumptech.glide.load.resource.d;

import android.graphics.Bitmap;

import com.bumptech.glide.load.ResourceEncoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.load.resource.gifbitmap.GifBitmapWrapper;

import java.io.OutputStream;

/**
 * Implements the raw ResourceEncoder type, so encode takes an Object and forwards it to
 * encodeResource.
 */
public class GifBitmapWrapperResourceEncoder implements ResourceEncoder {

    private final ResourceEncoder<Bitmap> bitmapEncoder;

    private final ResourceEncoder<GifDrawable> gifEncoder;

    private String id;

    public GifBitmapWrapperResourceEncoder(ResourceEncoder<Bitmap> bitmapEncoder, ResourceEncoder<GifDrawable> gifEncoder) {
        this.bitmapEncoder = bitmapEncoder;
        this.gifEncoder = gifEncoder;
    }

    public boolean encodeResource(Resource<GifBitmapWrapper> resource, OutputStream os) {
        GifBitmapWrapper wrapper = resource.get();
        Resource<Bitmap> bitmapResource = wrapper.getBitmapResource();
        // A present bitmap resource always wins. The gif encoder runs only when
        // getBitmapResource() is null.
        return bitmapResource != null ? this.bitmapEncoder.encode(bitmapResource, os) : this.gifEncoder.encode(wrapper.getGifResource(), os);
    }

    @Override
    public boolean encode(Object data, OutputStream os) {
        // The raw cast means any argument that isn't a Resource throws ClassCastException.
        return encodeResource((Resource) data, os);
    }

    @Override
    public String getId() {
        if (this.id == null) {
            // Puts the bitmap encoder's id first, then the gif encoder's id, cached after the
            // first call. For example, "B" and "G" give "BG".
            this.id = this.bitmapEncoder.getId() + this.gifEncoder.getId();
        }
        return this.id;
    }
}
