/*
 * Caches one JPEG preview per uid in a preview folder of the app's cache directory, named preview_
 * plus the uid. savePreview copies the bitmap and writes it on an AsyncTask, then emits the uid
 * through the app component's name state once the file is complete; deletePreview removes the
 * file. Both first drop Picasso's cached copy of the file, so a stale image isn't shown.
 */
package com.belmerex.mbccommon.helpers

import android.content.Context
import android.graphics.Bitmap
import android.os.AsyncTask
import com.squareup.picasso.Picasso
import com.belmerex.mbccommon.inject.getAppComponent
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

object PreviewCache {

    val filePrefix = "preview_"
    private val cacheDirName = "preview"

    fun getCacheDirectory(context: Context): File {
        val cache = context.cacheDir
        val cacheDir = File(cache, cacheDirName)
        if (!cacheDir.exists()) {
            cacheDir.mkdir()
        }
        return cacheDir
    }

    /**
     * Null means no preview is cached for this uid.
     */
    fun getPreviewFile(context: Context, uid: String): File? {
        val cacheDir = getCacheDirectory(context)

        val file = File(cacheDir, filePrefix + uid)

        if (file.exists()) {
            return file
        } else return null
    }

    fun savePreview(context: Context, bitmap: Bitmap, uid: String?): AsyncTask<Void, Void, Void>? {

        if (uid != null) {
            val cacheDir = getCacheDirectory(context)
            val file = File(cacheDir, filePrefix + uid)

            Picasso.with(context).invalidate(file)

            // The copy lets the caller keep using or recycling its bitmap while the task writes; a
            // null config falls back to ARGB_8888.
            val bitmapToSave = bitmap.copy(bitmap.config ?: Bitmap.Config.ARGB_8888, false)

            return SavePreviewTask(context, bitmapToSave, uid).execute()
        } else {
            return null
        }
    }

    private class SavePreviewTask(private val context: Context, private val bitmap: Bitmap, private val uid: String) : AsyncTask<Void, Void, Void>() {

        override fun doInBackground(vararg nothing: Void?): Void? {
            // Skips bitmaps of 1000 bytes or less: 16×16 at ARGB_8888 is 1024 bytes and is saved,
            // while 15×15 is 900 bytes and isn't.
            if (!bitmap.isRecycled && bitmap.byteCount > 1000) {
                val cacheDir = PreviewCache.getCacheDirectory(context)
                val file = File(cacheDir, PreviewCache.filePrefix + uid)

                try {
                    val fos = FileOutputStream(file)
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fos)
                    fos.close()

                    // The uid is emitted only after the stream is closed, so listeners read a
                    // complete file; the copy is recycled only on success.
                    context.getAppComponent().getNameState().onNext(uid)
                    bitmap.recycle()
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

            return null
        }

    }

    fun deletePreview(context: Context, uid: String?) {
        if (uid != null) {
            val cacheDir = getCacheDirectory(context)
            val file = File(cacheDir, filePrefix + uid)

            if (file.exists()) {
                Picasso.with(context).invalidate(file)
                file.delete()
            }
        }
    }
}
