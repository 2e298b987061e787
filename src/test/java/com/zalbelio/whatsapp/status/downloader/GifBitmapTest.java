/*
 * Runs the gif-or-bitmap decoder and encoder with real collaborators on test images. The decoder's
 * stream path is checked with an animated GIF, a one-frame GIF and a JPEG, and its file-descriptor
 * path with a frame registered for a video file. The encoder is checked by the leading bytes it
 * writes and by the order of its id. Native graphics mode lets bitmaps decode and compress for
 * real rather than as empty objects.
 */
package com.zalbelio.whatsapp.status.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.ParcelFileDescriptor;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.model.ImageVideoWrapper;
import com.bumptech.glide.load.resource.bitmap.BitmapEncoder;
import com.bumptech.glide.load.resource.bitmap.FileDescriptorBitmapDecoder;
import com.bumptech.glide.load.resource.bitmap.ImageVideoBitmapDecoder;
import com.bumptech.glide.load.resource.bitmap.StreamBitmapDecoder;
import com.bumptech.glide.load.resource.d.GifBitmapWrapperResourceDecoder;
import com.bumptech.glide.load.resource.d.GifBitmapWrapperResourceEncoder;
import com.bumptech.glide.load.resource.gif.GifResourceDecoder;
import com.bumptech.glide.load.resource.gif.GifResourceEncoder;
import com.bumptech.glide.load.resource.gifbitmap.GifBitmapWrapper;
import com.bumptech.glide.load.resource.gifbitmap.GifBitmapWrapperResource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifBitmapTest extends Host {

    private final BitmapPool pool = new BitmapPoolAdapter();
    private final GifResourceDecoder gifDecoder = new GifResourceDecoder(RuntimeEnvironment.getApplication(), pool);
    /**
     * One bitmap decoder covers both inputs, a stream decoder and a file-descriptor decoder, so
     * the wrapper decoder's stream and descriptor branches both reach it.
     */
    private final ImageVideoBitmapDecoder bitmapDecoder = new ImageVideoBitmapDecoder(
            new StreamBitmapDecoder(pool), new FileDescriptorBitmapDecoder(RuntimeEnvironment.getApplication()));
    private final GifBitmapWrapperResourceDecoder decoder = new GifBitmapWrapperResourceDecoder(bitmapDecoder, gifDecoder, pool);

    private GifBitmapWrapper decode(String image) throws Exception {
        try (InputStream stream = getClass().getResourceAsStream("/images/" + image)) {
            // The wrapper holds only a stream, so the decoder takes its stream branch with a 100
            // by 100 target; if nothing decodes, get() on the null result fails the test.
            return decoder.decode(new ImageVideoWrapper(stream, null), 100, 100).get();
        }
    }

    @Test
    public void decoderKeepsAnimatedGifsAndMakesBitmapsOfTheRest() throws Exception {
        // Two frames keep the gif resource and leave the bitmap side null.
        GifBitmapWrapper animated = decode("two_frames.gif");
        assertNotNull(animated.getGifResource());
        assertNull(animated.getBitmapResource());
        // A one-frame GIF is turned into its first frame as a bitmap, and a JPEG never reaches the
        // gif decoder, yet both end with only a bitmap resource.
        for (String still : new String[] {"one_frame.gif", "picture.jpg"}) {
            assertNotNull(still, decode(still).getBitmapResource());
            assertNull(still, decode(still).getGifResource());
        }

        // The file's bytes don't matter: the metadata retriever shadow returns the 4 by 4 red
        // frame registered for this descriptor at time 1.
        File video = write(downloadedDir(), "v.mp4", 0);
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(video, ParcelFileDescriptor.MODE_READ_ONLY);
        Bitmap frame = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        ShadowMediaMetadataRetriever.addFrame(fd.getFileDescriptor(), 1, frame);
        // A null stream sends the wrapper decoder straight to the bitmap decoder; sameAs compares
        // the decoded pixels with the registered frame.
        assertTrue(frame.sameAs(decoder.decode(new ImageVideoWrapper(null, fd), 4, 4).get().getBitmapResource().get()));

        // The decoder's id puts the gif decoder's id first, while the encoder's id below puts the
        // bitmap encoder's first.
        assertEquals(gifDecoder.getId() + bitmapDecoder.getId(), decoder.getId());
    }

    @Test
    public void encoderWritesBitmapsWithTheBitmapEncoderAndGifsWithTheGifEncoder() throws Exception {
        BitmapEncoder bitmapEncoder = new BitmapEncoder(Bitmap.CompressFormat.PNG, 100);
        GifResourceEncoder gifEncoder = new GifResourceEncoder(pool);
        GifBitmapWrapperResourceEncoder encoder = new GifBitmapWrapperResourceEncoder(bitmapEncoder, gifEncoder);

        // ISO-8859-1 maps each byte to one char, so startsWith checks the raw PNG signature that
        // the bitmap encoder writes.
        assertTrue(encode(encoder, decode("picture.jpg")).startsWith("\u0089PNG"));
        // The animated GIF holds no bitmap resource, so it goes to the gif encoder, whose output
        // starts with the GIF header.
        assertTrue(encode(encoder, decode("two_frames.gif")).startsWith("GIF"));
        assertEquals(bitmapEncoder.getId() + gifEncoder.getId(), encoder.getId());
    }

    private static String encode(GifBitmapWrapperResourceEncoder encoder, GifBitmapWrapper wrapper) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Resource<GifBitmapWrapper> resource = new GifBitmapWrapperResource(wrapper);
        // The encoder's encode takes an Object and casts it, so the resource goes through that
        // entry point.
        assertTrue(encoder.encode(resource, out));
        return new String(out.toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1);
    }
}
