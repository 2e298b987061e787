package com.bumptech.glide.load.resource.d;

import android.graphics.Bitmap;

import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.model.ImageVideoWrapper;
import com.bumptech.glide.load.resource.bitmap.ImageHeaderParser;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.load.resource.gifbitmap.GifBitmapWrapper;
import com.bumptech.glide.load.resource.gifbitmap.GifBitmapWrapperResource;
import com.bumptech.glide.util.ByteArrayPool;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a source into a wrapper that holds either a bitmap resource or a gif resource, with the
 * other one null. The result is null when no decoder produces anything.
 */
public class c implements ResourceDecoder<ImageVideoWrapper, GifBitmapWrapper> {

    private final ResourceDecoder<ImageVideoWrapper, Bitmap> c;

    private final ResourceDecoder<InputStream, GifDrawable> d;

    private final BitmapPool e;

    private final b f;

    private final a_2 g;

    private String h;

    /**
     * These shared defaults are used by the public constructor. The package-private constructor
     * lets a caller pass its own parser and stream factory instead.
     */
    private static final b a = new b();

    private static final a_2 b = new a_2();

    static class a_2 {
        a_2() {
        }

        /**
         * The returned stream gets marked and reset by its caller, so whatever is returned here
         * must support mark and reset.
         */
        public InputStream a(InputStream is, byte[] buffer) {
            return new RecyclableBufferedInputStream(is, buffer);
        }
    }

    static class b {
        b() {
        }

        /**
         * Reading the header advances the stream, which is why the caller marks before this call
         * and resets after it.
         */
        public ImageHeaderParser.ImageType a(InputStream is) throws IOException {
            return new ImageHeaderParser(is).getType();
        }
    }

    public c(ResourceDecoder<ImageVideoWrapper, Bitmap> bitmapDecoder, ResourceDecoder<InputStream, GifDrawable> gifDecoder, BitmapPool bitmapPool) {
        this(bitmapDecoder, gifDecoder, bitmapPool, a, b);
    }

    c(ResourceDecoder<ImageVideoWrapper, Bitmap> bitmapDecoder, ResourceDecoder<InputStream, GifDrawable> gifDecoder, BitmapPool bitmapPool, b parser, a_2 streamFactory) {
        this.c = bitmapDecoder;
        this.d = gifDecoder;
        this.e = bitmapPool;
        this.f = parser;
        this.g = streamFactory;
    }

    @Override
    public Resource<GifBitmapWrapper> decode(ImageVideoWrapper source, int width, int height) throws IOException {
        Resource<GifBitmapWrapper> result = null;
        // The byte buffer is borrowed from a shared pool. The finally block returns it even when
        // decoding throws.
        ByteArrayPool bytePool = ByteArrayPool.get();
        byte[] bytes = bytePool.getBytes();
        try {
            GifBitmapWrapper wrapper = a(source, width, height, bytes);
            if (wrapper != null) {
                result = new GifBitmapWrapperResource(wrapper);
            }
            return result;
        } finally {
            bytePool.releaseBytes(bytes);
        }
    }

    private GifBitmapWrapper a(ImageVideoWrapper source, int width, int height, byte[] bytes) throws IOException {
        // A stream takes precedence over a file descriptor. Without a stream, only the bitmap
        // decoder is tried, with no GIF check.
        return source.getStream() != null ? b(source, width, height, bytes) : b(source, width, height);
    }

    @Override
    public String getId() {
        // The id is built once and then reused. The gif decoder's id comes first, so swapping the
        // order changes the returned id.
        if (this.h == null) {
            this.h = this.d.getId() + this.c.getId();
        }
        return this.h;
    }

    private GifBitmapWrapper b(ImageVideoWrapper source, int width, int height, byte[] bytes) throws IOException {
        InputStream bufferedStream = this.g.a(source.getStream(), bytes);
        // The header parser must read no more than 2048 bytes. If it reads more, the following
        // reset() may fail with an IOException.
        bufferedStream.mark(2048);
        ImageHeaderParser.ImageType type = this.f.a(bufferedStream);
        // Rewinds the stream so that whichever decoder runs next starts reading from the first
        // byte.
        bufferedStream.reset();
        GifBitmapWrapper result = type == ImageHeaderParser.ImageType.GIF ? a(bufferedStream, width, height) : null;
        // Falls back to the bitmap decoder when the header isn't GIF or the gif decoder returns
        // null. It reuses the rewound stream together with the original file descriptor.
        if (result == null) {
            result = b(new ImageVideoWrapper(bufferedStream, source.getFileDescriptor()), width, height);
        }
        return result;
    }

    private GifBitmapWrapper b(ImageVideoWrapper source, int width, int height) throws IOException {
        GifBitmapWrapper gifBitmapWrapper;
        Resource<Bitmap> bitmapResource = this.c.decode(source, width, height);
        if (bitmapResource != null) {
            gifBitmapWrapper = new GifBitmapWrapper(bitmapResource, null);
        } else {
            gifBitmapWrapper = null;
        }
        return gifBitmapWrapper;
    }

    private GifBitmapWrapper a(InputStream is, int width, int height) throws IOException {
        GifBitmapWrapper gifBitmapWrapper = null;
        Resource<GifDrawable> gifResource = this.d.decode(is, width, height);
        if (gifResource != null) {
            GifDrawable gifData = gifResource.get();
            // The gif resource is kept only when getFrameCount() is above 1. Otherwise the first
            // frame is wrapped as a plain bitmap resource that uses the pool.
            if (gifData.getFrameCount() > 1) {
                gifBitmapWrapper = new GifBitmapWrapper(null, gifResource);
            } else {
                BitmapResource bitmapResource = new BitmapResource(gifData.getFirstFrame(), this.e);
                gifBitmapWrapper = new GifBitmapWrapper(bitmapResource, null);
            }
        }
        return gifBitmapWrapper;
    }
}
