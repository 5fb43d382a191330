/*
 * Keeps the favorites table name and its column names as shared constants, so every query uses the
 * same strings.
 */
package com.velvolia.pro.fakelocation.db.favorite

/**
 * The favorites table and its columns.
 */
object FavoriteTable {

    const val TABLE_NAME = "favorites"
    const val ID = "id"
    const val ADDRESS = "address"
    const val LATITUDE = "latitude"
    const val LONGITUDE = "longitude"
    const val DATE = "date"
    // Not read or written by the repository.
    const val NAME = "name"
}
