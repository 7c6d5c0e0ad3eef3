/*
 * Maps recording names to files in two folders with the same name: raw .h264, .pcm and .m4a pieces
 * go in the app cache, and finished .mp4 files go in external storage. Each path getter creates
 * its folder on first use, so callers can write straight to the returned File. Listing filters on
 * ".mp4" and sorts newest first. The rename pass moves each .mp4 from one date-format name to
 * another and deletes a .jpg thumbnail that carried the old name.
 */
package com.belmerex.mbccommon.helpers

import android.content.Context
import android.os.Environment
import java.io.File
import java.io.FilenameFilter
import java.text.ParseException

object RecordingStorage {
    private val DIRECTORY_NAME = "MyBabycamera"
    /**
     * mkdir creates only the last folder, so the external storage root must already exist; the
     * File is returned either way.
     */
    fun getExternalDirectory(): File {
        val file = File(Environment.getExternalStorageDirectory(), DIRECTORY_NAME)
        if (!file.exists()) {
            file.mkdir()
        }
        return file
    }

    fun getCacheDirectory(context: Context): File {
        val cacheDir = context.getCacheDir()
        val file = File(cacheDir, DIRECTORY_NAME)
        if (!file.exists()) {
            file.mkdir()
        }
        return file
    }

    fun getH264File(context: Context, name: String): File {
        val cacheDirectory = getCacheDirectory(context)
        return File(cacheDirectory, "$name.h264")
    }

    fun getPcmFile(context: Context, name: String): File {
        val cacheDirectory = getCacheDirectory(context)
        return File(cacheDirectory, "$name.pcm")
    }

    fun getM4aFile(context: Context, name: String): File {
        val cacheDirectory = getCacheDirectory(context)
        return File(cacheDirectory, "$name.m4a")
    }

    fun getMp4File(name: String): File {
        val externalDirectory = getExternalDirectory()
        return File(externalDirectory, "$name.mp4")
    }

    // Recordings sorted from newest to oldest
    fun listRecordings(): List<File> {
        // listFiles gives null for a missing or unreadable folder; null and empty both end as an
        // empty list.
        val externalDirectory = getExternalDirectory()
        val listFiles = externalDirectory.listFiles(Mp4NameFilter)
        return if (listFiles?.isNotEmpty() == true) listFiles.toList().sortedWith(ModifiedTimeComparator()) else listOf()
    }

    object Mp4NameFilter : FilenameFilter {
        /**
         * A name matches if it contains ".mp4" anywhere, not only as the suffix.
         */
        override fun accept(file: File, name: String): Boolean  = name.contains(".mp4")
    }

    class ModifiedTimeComparator : Comparator<File> {
        /**
         * Arguments are swapped to sort in descending order: with o1 at 2000 and o2 at 1000,
         * compareValues(1000, 2000) is below zero, so o1 comes first.
         */
        override fun compare(o1: File, o2: File): Int  = compareValues(o2.lastModified(), o1.lastModified())
    }

    fun listMp4Files(): Array<File>? {
        val directory = File(Environment.getExternalStorageDirectory(), "MyBabycamera")
        return directory.listFiles(Mp4FileFilter)
    }

    object Mp4FileFilter : FilenameFilter {
        override fun accept(file: File, name: String): Boolean  = name.contains(".mp4")

    }

    // Renames a recording from the file name date format to the short timestamp format
    fun renameRecording(file: File): Boolean {
        var result = false
        val fileNameFormat = DateFormats.fileNameFormat()
        val timestampFormat = DateFormats.shortTimestampFormat()
        try {
            // A name that does not parse throws ParseException, which is caught below, so the file
            // stays as it is and false is returned.
            val recordingDate = fileNameFormat.parse(FileNameUtil.stripExtension(file.name))
            val newName = timestampFormat.format(recordingDate)
            result = file.renameTo(getMp4File(newName))
            if (result) {
                //delete thumbnail
                val directory = File(Environment.getExternalStorageDirectory(), "MyBabycamera")
                // file still holds its old path after renameTo, so this builds the thumbnail name
                // from the name before the rename.
                val file1 = File(directory, FileNameUtil.stripExtension(file.name) + ".jpg")
                if (file1.exists()) {
                    file1.delete()
                }
            }
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return result
    }

    fun renameAllRecordings() {
        val fileList = listMp4Files()
        if (fileList?.isNotEmpty() == true) {
            for (f in fileList.iterator()) renameRecording(f)
        }
    }
}
