package com.bumptech.glide.load.resource.d;

import android.graphics.Bitmap;

import com.bumptech.glide.load.b.l;
import com.bumptech.glide.load.model.ImageVideoWrapper;
import com.bumptech.glide.load.resource.bitmap.ImageHeaderParser;
import com.bumptech.glide.load.resource.bitmap.n;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a source into a wrapper that holds either a bitmap resource or a gif resource, with the
 * other one null. The result is null when no decoder produces anything.
 */
public class c implements com.bumptech.glide.load.e<ImageVideoWrapper, com.bumptech.glide.load.resource.d.a_2> {

    private final com.bumptech.glide.load.e<ImageVideoWrapper, Bitmap> c;

    private final com.bumptech.glide.load.e<InputStream, com.bumptech.glide.load.resource.c.b> d;

    private final com.bumptech.glide.load.b.a.c e;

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
            return new n(is, buffer);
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
            return new ImageHeaderParser(is).b();
        }
    }

    public c(com.bumptech.glide.load.e<ImageVideoWrapper, Bitmap> bitmapDecoder, com.bumptech.glide.load.e<InputStream, com.bumptech.glide.load.resource.c.b> gifDecoder, com.bumptech.glide.load.b.a.c bitmapPool) {
        this(bitmapDecoder, gifDecoder, bitmapPool, a, b);
    }

    c(com.bumptech.glide.load.e<ImageVideoWrapper, Bitmap> bitmapDecoder, com.bumptech.glide.load.e<InputStream, com.bumptech.glide.load.resource.c.b> gifDecoder, com.bumptech.glide.load.b.a.c bitmapPool, b parser, a_2 streamFactory) {
        this.c = bitmapDecoder;
        this.d = gifDecoder;
        this.e = bitmapPool;
        this.f = parser;
        this.g = streamFactory;
    }

    @Override
    public l<com.bumptech.glide.load.resource.d.a_2> a(ImageVideoWrapper source, int width, int height) throws IOException {
        l<com.bumptech.glide.load.resource.d.a_2> result = null;
        // The byte buffer is borrowed from a shared pool. The finally block returns it even when
        // decoding throws.
        com.bumptech.glide.i.a_2 bytePool = com.bumptech.glide.i.a_2.a();
        byte[] bytes = bytePool.b();
        try {
            com.bumptech.glide.load.resource.d.a_2 wrapper = a(source, width, height, bytes);
            if (wrapper != null) {
                result = new com.bumptech.glide.load.resource.d.b(wrapper);
            }
            return result;
        } finally {
            bytePool.a(bytes);
        }
    }

    private com.bumptech.glide.load.resource.d.a_2 a(ImageVideoWrapper source, int width, int height, byte[] bytes) throws IOException {
        // A stream takes precedence over a file descriptor. Without a stream, only the bitmap
        // decoder is tried, with no GIF check.
        return source.getStream() != null ? b(source, width, height, bytes) : b(source, width, height);
    }

    @Override
    public String a() {
        // The id is built once and then reused. The gif decoder's id comes first, so swapping the
        // order changes the returned id.
        if (this.h == null) {
            this.h = this.d.a() + this.c.a();
        }
        return this.h;
    }

    private com.bumptech.glide.load.resource.d.a_2 b(ImageVideoWrapper source, int width, int height, byte[] bytes) throws IOException {
        InputStream bufferedStream = this.g.a(source.getStream(), bytes);
        // The header parser must read no more than 2048 bytes. If it reads more, the following
        // reset() may fail with an IOException.
        bufferedStream.mark(2048);
        ImageHeaderParser.ImageType type = this.f.a(bufferedStream);
        // Rewinds the stream so that whichever decoder runs next starts reading from the first
        // byte.
        bufferedStream.reset();
        com.bumptech.glide.load.resource.d.a_2 result = type == ImageHeaderParser.ImageType.GIF ? a(bufferedStream, width, height) : null;
        // Falls back to the bitmap decoder when the header isn't GIF or the gif decoder returns
        // null. It reuses the rewound stream together with the original file descriptor.
        if (result == null) {
            result = b(new ImageVideoWrapper(bufferedStream, source.getFileDescriptor()), width, height);
        }
        return result;
    }

    private com.bumptech.glide.load.resource.d.a_2 b(ImageVideoWrapper source, int width, int height) throws IOException {
        com.bumptech.glide.load.resource.d.a_2 gifBitmapWrapper;
        l<Bitmap> bitmapResource = this.c.a(source, width, height);
        if (bitmapResource != null) {
            gifBitmapWrapper = new com.bumptech.glide.load.resource.d.a_2(bitmapResource, null);
        } else {
            gifBitmapWrapper = null;
        }
        return gifBitmapWrapper;
    }

    private com.bumptech.glide.load.resource.d.a_2 a(InputStream is, int width, int height) throws IOException {
        com.bumptech.glide.load.resource.d.a_2 gifBitmapWrapper = null;
        l<com.bumptech.glide.load.resource.c.b> gifResource = this.d.a(is, width, height);
        if (gifResource != null) {
            com.bumptech.glide.load.resource.c.b gifData = gifResource.b();
            // The gif resource is kept only when e() is above 1. Otherwise the bitmap from b() is
            // wrapped as a plain bitmap resource that uses the pool.
            if (gifData.e() > 1) {
                gifBitmapWrapper = new com.bumptech.glide.load.resource.d.a_2(null, gifResource);
            } else {
                com.bumptech.glide.load.resource.bitmap.c bitmapResource = new com.bumptech.glide.load.resource.bitmap.c(gifData.b(), this.e);
                gifBitmapWrapper = new com.bumptech.glide.load.resource.d.a_2(bitmapResource, null);
            }
        }
        return gifBitmapWrapper;
    }
}
