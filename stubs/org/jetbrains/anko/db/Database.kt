// Stands in for the Anko SQLite library (org.jetbrains.anko.db): only the helpers this app calls,
// written on Android's SQLiteOpenHelper and SQLiteDatabase.
package org.jetbrains.anko.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

abstract class ManagedSQLiteOpenHelper(
    context: Context,
    name: String?,
    factory: SQLiteDatabase.CursorFactory?,
    version: Int
) : SQLiteOpenHelper(context, name, factory, version) {

    private var openCount = 0

    /** Runs [block] on the writable database and returns its result; the outermost call closes it. */
    @Synchronized
    fun <T> use(block: SQLiteDatabase.() -> T): T {
        // The whole call is synchronized, so a second thread's block waits until the first one
        // ends, while Anko locks only around opening and closing, and blocks on different threads
        // can run at once.
        openCount++
        try {
            return writableDatabase.block()
        } finally {
            if (--openCount == 0) close()
        }
    }
}

class SqlTypeModifier(val sql: String)

class SqlType(private val sql: String) {
    operator fun plus(modifier: SqlTypeModifier): SqlType = SqlType("$sql ${modifier.sql}")

    override fun toString(): String = sql
}

val INTEGER = SqlType("INTEGER")
val REAL = SqlType("REAL")
val TEXT = SqlType("TEXT")
val PRIMARY_KEY = SqlTypeModifier("PRIMARY KEY")
val AUTOINCREMENT = SqlTypeModifier("AUTOINCREMENT")

fun SQLiteDatabase.createTable(tableName: String, ifNotExists: Boolean, vararg columns: Pair<String, SqlType>) {
    val ifNotExistsText = if (ifNotExists) "IF NOT EXISTS " else ""
    execSQL("CREATE TABLE $ifNotExistsText`$tableName`(${columns.joinToString(", ") { "`${it.first}` ${it.second}" }})")
}

private fun contentValuesOf(values: Array<out Pair<String, Any?>>): ContentValues {
    val contentValues = ContentValues()
    for ((column, value) in values) {
        // Only null, String, Long and Double are accepted here; an Int, Float, Boolean or
        // ByteArray throws IllegalArgumentException, although Anko stores such values.
        when (value) {
            null -> contentValues.putNull(column)
            is String -> contentValues.put(column, value)
            is Long -> contentValues.put(column, value)
            is Double -> contentValues.put(column, value)
            else -> throw IllegalArgumentException("Unsupported value type for $column: ${value.javaClass.name}")
        }
    }
    return contentValues
}

/** Returns the new row id, or -1 on failure. */
fun SQLiteDatabase.insert(tableName: String, vararg values: Pair<String, Any?>): Long =
    insert(tableName, null, contentValuesOf(values))

/**
 * Deletes the rows matching [whereClause] and returns their count. Each `{name}` placeholder becomes
 * a `?` bound to the value of the pair with that name.
 */
fun SQLiteDatabase.delete(tableName: String, whereClause: String, vararg args: Pair<String, Any>): Int {
    val named = args.toMap()
    val bindArgs = mutableListOf<String>()
    val sql = Regex("\\{(\\w+)\\}").replace(whereClause) { match ->
        val name = match.groupValues[1]
        val value = named[name] ?: throw IllegalArgumentException("No value for the argument $name")
        bindArgs.add(value.toString())
        "?"
    }
    return delete(tableName, sql, bindArgs.toTypedArray())
}

fun SQLiteDatabase.select(tableName: String, vararg columns: String): SelectQueryBuilder =
    SelectQueryBuilder(this, tableName, columns)

class SelectQueryBuilder(
    private val database: SQLiteDatabase,
    private val tableName: String,
    private val columns: Array<out String>
) {
    private var selection: String? = null
    private var selectionArgs: Array<out String>? = null

    fun whereSimple(select: String, vararg args: String): SelectQueryBuilder {
        selection = select
        selectionArgs = args
        return this
    }

    /** Runs the query, hands the cursor to [block], closes it and returns the block's result. */
    fun <T> exec(block: Cursor.() -> T): T {
        val cursor = database.query(tableName, if (columns.isEmpty()) null else arrayOf(*columns),
            selection, selectionArgs?.let { arrayOf(*it) }, null, null, null)
        try {
            return cursor.block()
        } finally {
            cursor.close()
        }
    }
}

fun SQLiteDatabase.update(tableName: String, vararg values: Pair<String, Any?>): UpdateQueryBuilder =
    UpdateQueryBuilder(this, tableName, values)

class UpdateQueryBuilder(
    private val database: SQLiteDatabase,
    private val tableName: String,
    private val values: Array<out Pair<String, Any?>>
) {
    private var selection: String? = null
    private var selectionArgs: Array<out String>? = null

    fun whereSimple(select: String, vararg args: String): UpdateQueryBuilder {
        selection = select
        selectionArgs = args
        return this
    }

    /** Returns the number of rows updated. */
    fun exec(): Int =
        database.update(tableName, contentValuesOf(values), selection, selectionArgs?.let { arrayOf(*it) })
}

interface RowParser<out T> {
    fun parseRow(columns: Array<Any?>): T
}

interface MapRowParser<out T> {
    fun parseRow(columns: Map<String, Any?>): T
}

// A column's value as SQLite stores it: Long, Double, String, ByteArray or null.
private fun Cursor.value(index: Int): Any? = when (getType(index)) {
    Cursor.FIELD_TYPE_INTEGER -> getLong(index)
    Cursor.FIELD_TYPE_FLOAT -> getDouble(index)
    Cursor.FIELD_TYPE_STRING -> getString(index)
    Cursor.FIELD_TYPE_BLOB -> getBlob(index)
    else -> null
}

/** Parses every row from the cursor's current position on. */
fun <T> Cursor.parseList(parser: RowParser<T>): List<T> {
    val list = mutableListOf<T>()
    // Leaves the cursor open for SelectQueryBuilder.exec to close, while Anko's parseList rewinds
    // to the first row and closes the cursor itself.
    while (moveToNext()) {
        list.add(parser.parseRow(Array(columnCount) { value(it) }))
    }
    return list
}

/** Parses every row from the cursor's current position on, keyed by column name. */
fun <T> Cursor.parseList(parser: MapRowParser<T>): List<T> {
    val list = mutableListOf<T>()
    while (moveToNext()) {
        list.add(parser.parseRow((0 until columnCount).associate { getColumnName(it) to value(it) }))
    }
    return list
}
