/*
 * Stand-in for the native H.264 decoder behind com.belmerex.mbccommon.decoder.H264Android (the libraries
 * avutilo, swresampleo, swscaleo, avcodeco and H264Android, which can't load here): a Robolectric shadow,
 * registered for all tests in src/test/resources/robolectric.properties, that loads no library and hands
 * each access unit (H.264, Annex B) on to jcodec's pure-Java decoder, drawing the picture into the bitmap.
 */
package com.belmerex.mbccommon.decoder;

import android.graphics.Bitmap;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(H264Android.class)
public class ShadowH264Android {
    private H264Decoder decoder;
    private byte[][] planes;

    /** The native libraries are not loaded. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    /** A new decoder for pictures of width x height; the handle names it, as the native one does. */
    @Implementation
    protected ByteBuffer initDecoder(int width, int height, Bitmap bitmap) {
        decoder = new H264Decoder();
        planes = Picture.create((width + 15) & ~15, (height + 15) & ~15, ColorSpace.YUV420J).getData();
        return ByteBuffer.allocateDirect(8);
    }

    /** Decodes one access unit into the bitmap: 1 when a picture was drawn, 0 when none came out. */
    @Implementation
    protected int dalDecoder(ByteBuffer handle, byte[] data, int length, Bitmap bitmap) {
        if (decoder == null || handle == null || data == null || length <= 0 || bitmap == null || bitmap.isRecycled()) return 0;
        Picture picture;
        try {
            picture = decoder.decodeFrame(ByteBuffer.wrap(data, 0, length), planes);
        } catch (RuntimeException e) {
            return 0;
        }
        if (picture == null) return 0;
        int width = Math.min(picture.getCroppedWidth(), bitmap.getWidth());
        int height = Math.min(picture.getCroppedHeight(), bitmap.getHeight());
        byte[] y = picture.getPlaneData(0), u = picture.getPlaneData(1), v = picture.getPlaneData(2);
        int stride = picture.getPlaneWidth(0), chromaStride = picture.getPlaneWidth(1);
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // jcodec keeps samples as signed bytes (value - 128); full-range BT.601 to RGB
                int l = y[row * stride + col] + 128;
                int c = (row / 2) * chromaStride + col / 2;
                int cb = u[c], cr = v[c];
                argb[row * width + col] = 0xFF000000 | clamp(l + 1.402f * cr) << 16
                        | clamp(l - 0.344f * cb - 0.714f * cr) << 8 | clamp(l + 1.772f * cb);
            }
        }
        try {
            bitmap.setPixels(argb, 0, width, 0, 0, width, height);
        } catch (IllegalStateException e) {
            return 0; // recycled meanwhile: a new stream replaced the bitmap
        }
        return 1;
    }

    /** Frees the decoder (and the worker threads jcodec keeps for it). */
    @Implementation
    protected int releaseDecoder(ByteBuffer handle) {
        if (decoder != null) {
            try {
                Field pool = H264Decoder.class.getDeclaredField("tp");
                pool.setAccessible(true);
                ExecutorService threads = (ExecutorService) pool.get(decoder);
                if (threads != null) threads.shutdown();
            } catch (ReflectiveOperationException e) {
                // an idle daemon pool is left behind
            }
        }
        decoder = null;
        return 0;
    }

    private static int clamp(float value) {
        return value < 0 ? 0 : value > 255 ? 255 : (int) value;
    }
}
