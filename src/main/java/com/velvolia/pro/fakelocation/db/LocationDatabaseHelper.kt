package com.velvolia.pro.fakelocation.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Environment
import com.pixplicity.easyprefs.library.Prefs
import com.velvolia.pro.fakelocation.FakeLocationApplication
import com.velvolia.pro.fakelocation.db.favorite.FavoriteTable
import org.jetbrains.anko.db.*

class LocationDatabaseHelper(context: Context) : ManagedSQLiteOpenHelper(context, databasePath(), null, 1) {

    companion object {

        private val databaseName = "dbFakeLocationGPS"
        private val version = 1

        /**
         * A bare name resolves inside the app's private database directory. An absolute
         * external-storage path is used only when the preference is set. The path is read once,
         * when the helper is constructed.
         */
        private fun databasePath(): String {
            var path: String = databaseName
            if (Prefs.getBoolean("pref_is_save_db_on_storage", false)) {
                val filePath: String = if (Environment.getExternalStorageState() == null) {
                    Environment.getDataDirectory().absolutePath + "/FakeLocationExport/"
                } else {
                    Environment.getExternalStorageDirectory().absolutePath +
                            "/FakeLocationExport/" + databaseName
                }
                path = filePath
            }
            return path
        }
    }

    /**
     * Uses the application instance as context, so callers need no Context of their own.
     */
    constructor() : this(FakeLocationApplication.instance as Context)

    /**
     * Creates the favorites table with id, name, latitude, longitude, address and date columns.
     * A null database creates nothing.
     */
    override fun onCreate(database: SQLiteDatabase?) {
        database?.let {
            it.createTable(FavoriteTable.tableName, true,
                Pair(FavoriteTable.columnId, INTEGER + PRIMARY_KEY + AUTOINCREMENT),
                Pair(FavoriteTable.columnName, TEXT),
                Pair(FavoriteTable.columnLatitude, REAL),
                Pair(FavoriteTable.columnLongitude, REAL),
                Pair(FavoriteTable.columnAddress, TEXT),
                Pair(FavoriteTable.DATE, TEXT))
        }
    }

    override fun onUpgrade(database: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
    }
}
