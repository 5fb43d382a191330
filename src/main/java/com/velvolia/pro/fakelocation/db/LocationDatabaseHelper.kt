/*
 * Opens the app's SQLite database through Anko's ManagedSQLiteOpenHelper and picks the file
 * location from a stored preference when the helper is built. databasePath runs before the
 * superclass constructor, so Prefs must already be readable at that point. onCreate builds the
 * favorites table on first open, and onUpgrade does nothing at version 1.
 */
package com.velvolia.pro.fakelocation.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Environment
import com.pixplicity.easyprefs.library.Prefs
import com.velvolia.pro.fakelocation.FakeLocationApplication
import com.velvolia.pro.fakelocation.db.favorite.FavoriteTable
import org.jetbrains.anko.db.*

class LocationDatabaseHelper(context: Context) : ManagedSQLiteOpenHelper(context, databasePath(), null, version) {

    companion object {

        private val databaseName = "dbFakeLocationGPS"
        private val version = 1

        /**
         * Returns the bare name unless pref_is_save_db_on_storage is true, and SQLiteOpenHelper
         * resolves a bare name inside the app's private databases folder. When the preference is
         * true and storage state is non-null, it returns an absolute path such as <external
         * root>/FakeLocationExport/dbFakeLocationGPS.
         */
        private fun databasePath(): String {
            var path: String = databaseName
            if (Prefs.getBoolean("pref_is_save_db_on_storage", false)) {
                path = if (Environment.getExternalStorageState() == null) {
                    Environment.getDataDirectory().absolutePath + "/FakeLocationExport/"
                } else {
                    Environment.getExternalStorageDirectory().absolutePath +
                            "/FakeLocationExport/" + databaseName
                }
            }
            return path
        }
    }

    // Uses the application instance as the context, so FakeLocationApplication.instance must be
    // set before this constructor runs.
    constructor() : this(FakeLocationApplication.instance)

    /**
     * Creates the favorites table with id, name, latitude, longitude, address and date columns.
     * A null database creates nothing.
     */
    override fun onCreate(database: SQLiteDatabase?) {
        database?.let {
            // The true argument adds IF NOT EXISTS, so a second call on a database that already
            // has the table does not fail.
            it.createTable(FavoriteTable.TABLE_NAME, true,
                Pair(FavoriteTable.ID, INTEGER + PRIMARY_KEY + AUTOINCREMENT),
                Pair(FavoriteTable.NAME, TEXT),
                Pair(FavoriteTable.LATITUDE, REAL),
                Pair(FavoriteTable.LONGITUDE, REAL),
                Pair(FavoriteTable.ADDRESS, TEXT),
                Pair(FavoriteTable.DATE, TEXT))
        }
    }

    override fun onUpgrade(database: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
    }
}
