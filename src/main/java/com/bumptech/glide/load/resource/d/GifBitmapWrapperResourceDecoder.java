/*
 * Decodes an ImageVideoWrapper into a GifBitmapWrapper that holds either an animated gif resource
 * or a bitmap resource. If the source has a stream, the stream is wrapped in a buffered stream
 * backed by a pooled byte array and its header is read. GIF data goes to the gif decoder, and
 * anything else, or a GIF the gif decoder returns null for, goes to the bitmap decoder. Sources
 * without a stream go straight to the bitmap decoder. The public decode borrows the byte array and
 * returns it to the pool even when decoding throws.
 */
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

public class GifBitmapWrapperResourceDecoder implements ResourceDecoder<ImageVideoWrapper, GifBitmapWrapper> {

    private final ResourceDecoder<ImageVideoWrapper, Bitmap> bitmapDecoder;

    private final ResourceDecoder<InputStream, GifDrawable> gifDecoder;

    private final BitmapPool bitmapPool;

    /**
     * Reads the image header. The public constructor uses the shared DEFAULT_PARSER, and the
     * package-private one lets another parser be passed in.
     */
    private final ImageTypeParser parser;

    private final BufferedStreamFactory streamFactory;

    /**
     * Holds the result of getId(), built on the first call and reused after that.
     */
    private String id;

    private static final ImageTypeParser DEFAULT_PARSER = new ImageTypeParser();

    private static final BufferedStreamFactory DEFAULT_STREAM_FACTORY = new BufferedStreamFactory();

    /**
     * Wraps a stream in a RecyclableBufferedInputStream over a buffer the caller supplies, so the
     * buffer can come from ByteArrayPool rather than being allocated for each decode.
     */
    static class BufferedStreamFactory {
        BufferedStreamFactory() {
        }

        public InputStream build(InputStream is, byte[] buffer) {
            return new RecyclableBufferedInputStream(is, buffer);
        }
    }

    /**
     * Reports the stream's ImageType by reading its header. This consumes bytes, so callers mark
     * the stream before calling it and reset it afterwards.
     */
    static class ImageTypeParser {
        ImageTypeParser() {
        }

        public ImageHeaderParser.ImageType parse(InputStream is) throws IOException {
            return new ImageHeaderParser(is).getType();
        }
    }

    public GifBitmapWrapperResourceDecoder(ResourceDecoder<ImageVideoWrapper, Bitmap> bitmapDecoder, ResourceDecoder<InputStream, GifDrawable> gifDecoder, BitmapPool bitmapPool) {
        this(bitmapDecoder, gifDecoder, bitmapPool, DEFAULT_PARSER, DEFAULT_STREAM_FACTORY);
    }

    GifBitmapWrapperResourceDecoder(ResourceDecoder<ImageVideoWrapper, Bitmap> bitmapDecoder, ResourceDecoder<InputStream, GifDrawable> gifDecoder, BitmapPool bitmapPool, ImageTypeParser parser, BufferedStreamFactory streamFactory) {
        this.bitmapDecoder = bitmapDecoder;
        this.gifDecoder = gifDecoder;
        this.bitmapPool = bitmapPool;
        this.parser = parser;
        this.streamFactory = streamFactory;
    }

    @Override
    public Resource<GifBitmapWrapper> decode(ImageVideoWrapper source, int width, int height) throws IOException {
        Resource<GifBitmapWrapper> result = null;
        // The buffer is taken before decoding and released in the finally block, so it goes back
        // to the pool on success, on a null result and on an exception.
        ByteArrayPool bytePool = ByteArrayPool.get();
        byte[] bytes = bytePool.getBytes();
        try {
            GifBitmapWrapper wrapper = decode(source, width, height, bytes);
            // A null wrapper means neither decoder produced anything, and then the method returns
            // null rather than an empty resource.
            if (wrapper != null) {
                result = new GifBitmapWrapperResource(wrapper);
            }
            return result;
        } finally {
            bytePool.releaseBytes(bytes);
        }
    }

    private GifBitmapWrapper decode(ImageVideoWrapper source, int width, int height, byte[] bytes) throws IOException {
        // A non-null stream leads to header reading and possibly GIF decoding. Otherwise only the
        // bitmap decoder sees the source, for example one that carries only a file descriptor.
        return source.getStream() != null ? decodeStream(source, width, height, bytes) : decodeBitmapWrapper(source, width, height);
    }

    @Override
    public String getId() {
        if (this.id == null) {
            // Joins the gif decoder's id and then the bitmap decoder's id, once. For example, ids
            // "G" and "B" give "GB".
            this.id = this.gifDecoder.getId() + this.bitmapDecoder.getId();
        }
        return this.id;
    }

    private GifBitmapWrapper decodeStream(ImageVideoWrapper source, int width, int height, byte[] bytes) throws IOException {
        InputStream bufferedStream = this.streamFactory.build(source.getStream(), bytes);
        // The mark lets the header parser read ahead and lets reset() rewind to the first byte, so
        // the chosen decoder sees the whole image. By the InputStream contract, reset may fail if
        // the parser reads more than 2048 bytes.
        bufferedStream.mark(2048);
        ImageHeaderParser.ImageType type = this.parser.parse(bufferedStream);
        bufferedStream.reset();
        // Only a GIF header tries the gif decoder. A null from it falls through to the bitmap path
        // below.
        GifBitmapWrapper result = type == ImageHeaderParser.ImageType.GIF ? decodeGifWrapper(bufferedStream, width, height) : null;
        if (result == null) {
            // The rebuilt wrapper carries the buffered stream in place of the raw one and keeps
            // the source's file descriptor.
            result = decodeBitmapWrapper(new ImageVideoWrapper(bufferedStream, source.getFileDescriptor()), width, height);
        }
        return result;
    }

    private GifBitmapWrapper decodeBitmapWrapper(ImageVideoWrapper source, int width, int height) throws IOException {
        GifBitmapWrapper gifBitmapWrapper;
        Resource<Bitmap> bitmapResource = this.bitmapDecoder.decode(source, width, height);
        // Exactly one of the two resources is set. A null bitmap resource gives a null wrapper.
        if (bitmapResource != null) {
            gifBitmapWrapper = new GifBitmapWrapper(bitmapResource, null);
        } else {
            gifBitmapWrapper = null;
        }
        return gifBitmapWrapper;
    }

    private GifBitmapWrapper decodeGifWrapper(InputStream is, int width, int height) throws IOException {
        GifBitmapWrapper gifBitmapWrapper = null;
        Resource<GifDrawable> gifResource = this.gifDecoder.decode(is, width, height);
        if (gifResource != null) {
            GifDrawable gifData = gifResource.get();
            // The gif resource is kept only when getFrameCount() is above 1. Otherwise the first
            // frame is wrapped as a plain bitmap resource that uses the pool.
            if (gifData.getFrameCount() > 1) {
                gifBitmapWrapper = new GifBitmapWrapper(null, gifResource);
            } else {
                BitmapResource bitmapResource = new BitmapResource(gifData.getFirstFrame(), this.bitmapPool);
                gifBitmapWrapper = new GifBitmapWrapper(bitmapResource, null);
            }
        }
        return gifBitmapWrapper;
    }
}
