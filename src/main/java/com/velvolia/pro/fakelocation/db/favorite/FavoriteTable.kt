package com.velvolia.pro.fakelocation.db.favorite

/**
 * The favorites table. The repository uses the upper-case names; LocationDatabaseHelper creates the
 * table through the lower-case ones, which name the same columns.
 */
object FavoriteTable {

    const val TABLE_NAME = "favorites"
    const val ID = "id"
    const val ADDRESS = "address"
    const val LATITUDE = "latitude"
    const val LONGITUDE = "longitude"
    const val DATE = "date"

    const val tableName = TABLE_NAME
    const val columnId = ID
    // Not read or written by the repository.
    const val columnName = "name"
    const val columnLatitude = LATITUDE
    const val columnLongitude = LONGITUDE
    const val columnAddress = ADDRESS
}
