/*
 * Keeps camera photos as JPEG files in an album folder at the root of external storage. Photos are
 * listed newest first. Snapshots sit in a subfolder and are moved into the album by renaming each
 * from its yyyyMMdd-HHmmss name to the shorter yyMMddHHmmss form. insertImageToMediaStore
 * registers a saved file with the system gallery by its path.
 */
package com.belmerex.mbccommon.helpers

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.FilenameFilter
import java.text.ParseException
import java.util.Comparator
import timber.log.Timber

object PhotoStorage {

    private val albumName = "MyBabycamera"

    fun getAlbumDirectory(): File {
        val sdCard = Environment.getExternalStorageDirectory()
        val dir = File (sdCard, albumName)
        if (!dir.exists()) {
            // mkdir makes only this one level, directly under the storage root.
            dir.mkdir()
        }
        return dir
    }

    fun getPhotoFile(name: String): File {
        val albumDir = getAlbumDirectory()
        return File(albumDir, "$name.jpg")
    }

    fun listPhotos(): List<File> {
        val dir = getAlbumDirectory()
        val files = dir.listFiles(object: FilenameFilter {
            override fun accept(dir: File?, fileName: String?): Boolean {
                // The match is case-sensitive and can fall anywhere in the name, so "a.jpg.tmp" is
                // listed and "A.JPG" is not.
                return fileName!!.contains(".jpg")
            }
        })
        if (files != null && files.size > 0) {
            // Sorts the array in place; asList wraps that same array.
            files.sortWith(NewestFirstComparator())
            return files.asList()
        } else {
            return emptyList<File>()
        }
    }

    fun listSnapshots(): List<File> {
        val sdCard = Environment.getExternalStorageDirectory()
        // This folder is not created here: listFiles gives null when it is missing, which becomes
        // the empty list below.
        val dir = File(sdCard, "MyBabycamera/snapshot")
        val files = dir.listFiles(object: FilenameFilter {
            override fun accept(file: File?, fileName: String?): Boolean {
                return fileName!!.contains(".jpg")
            }
        })
        if (files != null) {
            return files.asList();
        } else {
            return emptyList();
        }
    }

    class NewestFirstComparator : Comparator<File> {

        override fun compare(o1: File, o2: File): Int {
            // The arguments are reversed: o1 modified at 1000 and o2 at 2000 give a positive
            // result, so o2, the newer file, sorts first.
            return compareValues(o2.lastModified(), o1.lastModified())
        }
    }

    fun renamePhoto(file: File): Boolean {
        val oldFormat = DateFormats.fileNameFormat()
        val newFormat = DateFormats.shortTimestampFormat()

        try {
            val fileName = file.name
            val date = oldFormat.parse(FileNameUtil.stripExtension(fileName))
            val newFileName = newFormat.format(date)

            // Moves the file out of the snapshot subfolder into the album folder; renameTo reports
            // failure as false.
            return file.renameTo(getPhotoFile(newFileName))
        } catch (e: ParseException) {
            Timber.e(e)
            return false
        }
    }

    fun renameAllSnapshots() {
        val snapshots = listSnapshots()

        if (snapshots.size > 0) {
            for (snap in snapshots) {
                // Each result is ignored, so one failed rename doesn't stop the rest.
                renamePhoto(snap)
            }
        }
    }

    fun insertImageToMediaStore(context: Context, title: String, filePath: String, dateTaken: Long): Uri? {

        val values = ContentValues()

        values.put(MediaStore.Images.Media.TITLE, title)
        values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken)
        values.put(MediaStore.Images.Media.BUCKET_ID, filePath.hashCode())
        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, albumName)
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        values.put(MediaStore.MediaColumns.DATA, filePath)

        return context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
    }
}
