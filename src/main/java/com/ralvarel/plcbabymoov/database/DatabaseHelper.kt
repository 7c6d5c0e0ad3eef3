package com.ralvarel.plcbabymoov.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File

class DatabaseHelper
/**
 * Constructor Takes and keeps a reference of the passed context in order to
 * locate the application database folder.
 */
(private val mycontext: Context) : SQLiteOpenHelper(mycontext, DatabaseHelper.dbName, null, 1) {
    private val databasePath: String

    var database: SQLiteDatabase? = null
        private set

    init {
        // Must build the same path as databaseExists, or the two disagree on whether the database
        // is there.
        databasePath = mycontext.applicationInfo.dataDir + "/databases/"
        // Opens in the constructor; if the file is missing, database stays null.
        this.openIfExists()
    }

    /**
     * Will open the database if it exists in the database folder.
     */
    private fun openIfExists() {
        val dbFile = databasePath + dbName
        val dbExists = File(dbFile).exists()

        if (dbExists) {
            // Opened directly rather than through getWritableDatabase, so onCreate and onUpgrade
            // never run for this handle.
            database = SQLiteDatabase.openDatabase(dbFile, null, SQLiteDatabase.OPEN_READWRITE)
        }
    }

    /**
     * Closes the database if open
     */
    @Synchronized
    override fun close() {
        // Closes the directly opened handle, which super.close does not track.
        database?.close()
        super.close()
    }

    override fun onCreate(sqLiteDatabase: SQLiteDatabase) {}

    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    companion object {

        var dbName = "plcbabymoov.db"

        fun databaseExists(context: Context): Boolean {
            val dbFullPath = context.applicationInfo.dataDir + "/databases/" + DatabaseHelper.dbName
            return File(dbFullPath).exists()
        }
    }
}
