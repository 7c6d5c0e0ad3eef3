/*
 * Binds native decoder functions: the companion loads four support libraries, then the JNI
 * library. initDecoder returns a ByteBuffer handle that dalDecoder and releaseDecoder then take.
 */
package com.belmerex.mbccommon.decoder

import android.graphics.Bitmap
import java.nio.ByteBuffer

class H264Android {
    companion object {
        init {
            System.loadLibrary("avutilo")
            System.loadLibrary("swresampleo")
            System.loadLibrary("swscaleo")
            System.loadLibrary("avcodeco")

            System.loadLibrary("H264Android")
        }
    }

    external fun initDecoder(pWidth: Int, pHeight: Int, pBitmap: Bitmap?): ByteBuffer?
    external fun dalDecoder(pDecoder: ByteBuffer?, pSrcData: ByteArray?, pPreviewLen: Int, pBitmap: Bitmap?): Int
    external fun releaseDecoder(pDecoder: ByteBuffer?): Int
}
