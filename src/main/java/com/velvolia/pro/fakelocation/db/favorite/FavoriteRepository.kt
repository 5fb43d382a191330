/*
 * Stores favorite locations in one SQLite table and reads them back through the Anko database DSL,
 * opening the helper with use for each call. addFavorite first calls findByName and inserts only
 * when no row has the same address, while updateFavorite first calls findById and then rewrites
 * only the address column. getAllFavorites builds full models, but the lookups by name and id
 * return models holding only the Long read from the first selected column. Errors are logged or
 * printed and swallowed, so callers see an empty list, false, or nothing at all instead of an
 * exception.
 */
package com.velvolia.pro.fakelocation.db.favorite

import android.util.Log
import com.velvolia.pro.fakelocation.FakeLocationApplication
import com.velvolia.pro.fakelocation.db.LocationDatabaseHelper
import com.velvolia.pro.fakelocation.db.favorite.model.FavoriteModel
import org.jetbrains.anko.db.*

class FavoriteRepository private constructor(private val dbHelper: LocationDatabaseHelper) {

    // Each instance made this way builds its own LocationDatabaseHelper from the application
    // context.
    constructor() : this(LocationDatabaseHelper(FakeLocationApplication.appContext))

    fun addFavorite(favoriteModel: FavoriteModel) {
        try {
            // A null address makes let return null, so the !! throws a NullPointerException; the
            // catch below logs it and nothing is inserted.
            val favoriteModelIn: List<FavoriteModel> = favoriteModel.address?.let { findByName(it) }!!

            // Duplicates are judged by exact address equality, so the same coordinates under a
            // different address text are still inserted.
            if (favoriteModelIn.isEmpty()) {
                dbHelper.use {
                    var result = false

                    try {
                        beginTransaction()

                        // Insert returns the new row id, or -1 when SQLite rejects the row.
                        val rowId = insert(
                            FavoriteTable.TABLE_NAME,
                            FavoriteTable.ADDRESS to favoriteModel.address,
                            FavoriteTable.LATITUDE to favoriteModel.latitude,
                            FavoriteTable.LONGITUDE to favoriteModel.longitude,
                            FavoriteTable.DATE to favoriteModel.date
                        )
                        if (rowId != -1L) {
                            setTransactionSuccessful()
                            result = true
                        } else {
                            Log.e("Favorite", "Fail to insert")
                        }
                    } finally {
                        // If setTransactionSuccessful was not reached, ending the transaction
                        // rolls the insert back.
                        endTransaction()
                    }
                    result
                }
            }
        } catch (e: Throwable) {
            Log.e(FavoriteRepository::class.java.name, e.localizedMessage, e)
        }
    }


    fun updateFavorite(favoriteModel: FavoriteModel) {
        try {
            // A null id throws here through the !!, is logged below, and the update is skipped.
            val favoriteModelIn: List<FavoriteModel> = favoriteModel.id?.let { findById(it) }!!

            if (favoriteModelIn.isNotEmpty()) {
                dbHelper.use {
                    // Only the address is written; latitude, longitude and date keep their stored
                    // values.
                    update(
                        FavoriteTable.TABLE_NAME,
                        FavoriteTable.ADDRESS to favoriteModel.address
                    )
                        .whereSimple(
                            "${FavoriteTable.ID} = ?",
                            favoriteModel.id.toString()
                        ).exec()
                }
            }
        } catch (e: Throwable) {
            Log.e(FavoriteRepository::class.java.name, e.localizedMessage, e)
        }
    }

    fun getAllFavorites(): MutableList<FavoriteModel> {
        val list = mutableListOf<FavoriteModel>()
        try {
            dbHelper.use {
                select(FavoriteTable.TABLE_NAME).exec {
                    // parseList calls parseRow once per row, and each call appends to the outer
                    // list, so the list is filled as a side effect; with three rows it ends up
                    // holding three models.
                    parseList(object : MapRowParser<MutableList<FavoriteModel>> {
                        override fun parseRow(columns: Map<String, Any?>): MutableList<FavoriteModel> {
                            // The id must come back as a Long or the cast throws; a NULL address
                            // or date becomes the text "null" through toString.
                            val id = columns.getValue(FavoriteTable.ID) as Long
                            val address = columns.getValue(FavoriteTable.ADDRESS).toString()
                            val latitude = columns.getValue(FavoriteTable.LATITUDE) as Double?
                            val longitude = columns.getValue(FavoriteTable.LONGITUDE) as Double?
                            val date = columns.getValue(FavoriteTable.DATE).toString()

                            val favoriteModel = FavoriteModel(address, latitude, longitude, date).apply {
                                this.id = id
                            }
                            list.add(favoriteModel)
                            return list
                        }

                    })
                }
            }
        } catch (e: Exception) {
            // On failure, rows parsed before the error stay in the returned list.
            println(e.localizedMessage)
        }
        return list
    }

    fun deleteById(id: Long?): Boolean {
        var status = false
        try {
            dbHelper.use {
                try {
                    beginTransaction()

                    // The {id} placeholder is filled from the named "id" argument; a null id
                    // throws at the !! and ends up as false. Status is true only when at least one
                    // row was removed.
                    status =
                        delete(
                            FavoriteTable.TABLE_NAME, "${FavoriteTable.ID} = {id}", "id" to id!!
                        ) > 0
                    // When no row matched, the transaction ends without being marked successful,
                    // so nothing is committed.
                    if (status) {
                        setTransactionSuccessful()
                    }
                } catch (e: Throwable) {
                    Log.e(FavoriteRepository::class.java.name, e.localizedMessage, e)
                    // A failure while deleting is reported as false
                    status = false
                } finally {
                    endTransaction()
                }
            }
        } catch (e: Exception) {
        }
        return status
    }


    // Matching rows come back as models with only the id set; addFavorite relies on whether this
    // list is empty.
    fun findByName(locationName: String?): MutableList<FavoriteModel> {
        val list = mutableListOf<FavoriteModel>()
        try {
            dbHelper.use {
                try {
                    beginTransaction()

                    // A null name skips the query, but the transaction is still opened and closed,
                    // and an empty list is returned.
                    if (locationName != null) {
                        select(FavoriteTable.TABLE_NAME)
                            .whereSimple(
                                "${FavoriteTable.ADDRESS} = ?",
                                locationName
                            )
                            .exec {
                                parseList(object : RowParser<MutableList<FavoriteModel>> {
                                    override fun parseRow(columns: Array<Any?>): MutableList<FavoriteModel> {
                                        // Only the first column is read, cast to Long, so every
                                        // other field of the model stays null.
                                        val rowId = columns[0] as Long
                                        val favoriteModel = FavoriteModel(rowId, null, null, null, null)
                                        list.add(favoriteModel)
                                        return list
                                    }
                                })
                            }
                    }
                } catch (e: Throwable) {
                    Log.e(FavoriteRepository::class.java.name, e.localizedMessage, e)
                } finally {
                    endTransaction()
                }
            }
        } catch (e: Exception) {
        }
        return list
    }


    // updateFavorite uses this only to check that a row with the id exists before it updates.
    private fun findById(id: Long?): MutableList<FavoriteModel> {
        val list = mutableListOf<FavoriteModel>()
        try {
            dbHelper.use {
                try {
                    beginTransaction()

                    // A null id returns an empty list, which makes updateFavorite skip the update.
                    if (id != null) {
                        select(FavoriteTable.TABLE_NAME)
                            .whereSimple(
                                "${FavoriteTable.ID} = ?",
                                id.toString()
                            )
                            .exec {
                                parseList(object : RowParser<MutableList<FavoriteModel>> {
                                    override fun parseRow(columns: Array<Any?>): MutableList<FavoriteModel> {
                                        val rowId = columns[0] as Long
                                        val favoriteModel = FavoriteModel(rowId, null, null, null, null)
                                        list.add(favoriteModel)
                                        return list
                                    }
                                })
                            }
                    }

                } catch (e: Throwable) {
                    Log.e(FavoriteRepository::class.java.name, e.localizedMessage, e)
                } finally {
                    endTransaction()
                }
            }
        } catch (e: Exception) {
        }
        return list
    }

}
