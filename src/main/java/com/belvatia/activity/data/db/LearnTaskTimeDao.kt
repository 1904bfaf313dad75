/*
 * Maps LearnTaskTime entities to rows of one table and back. Properties, the CREATE TABLE column
 * order, the one-based bind indexes and the cursor offsets all describe the same five columns in
 * the same order, so a new or moved column must change all four together. greenDAO calls
 * bindValues for inserts and updates and readEntity for query rows. It calls updateKeyAfterInsert
 * to hand the generated row id back to the entity.
 */
package com.belvatia.activity.data.db

import android.database.Cursor
import android.database.sqlite.SQLiteStatement
import com.belvatia.activity.data.model.entity.LearnTaskTime
import org.greenrobot.greendao.AbstractDao
import org.greenrobot.greendao.Property
import org.greenrobot.greendao.database.Database
import org.greenrobot.greendao.database.DatabaseStatement
import org.greenrobot.greendao.database.StandardDatabaseStatement
import org.greenrobot.greendao.internal.DaoConfig

/** DAO of table "LEARN_TASK_TIME", in the form greenDAO generates (written by hand). */
class LearnTaskTimeDao : AbstractDao<LearnTaskTime, Long> {

    object Properties {
        /**
         * Id uses the boxed Long so a new entity can exist without an id; the other columns are
         * primitives and are always written.
         */
        @JvmField val Id = Property(0, Long::class.javaObjectType, "id", true, "_id")
        @JvmField val Type = Property(1, Int::class.javaPrimitiveType, "type", false, "TYPE")
        @JvmField val Seconds = Property(2, Int::class.javaPrimitiveType, "seconds", false, "SECONDS")
        @JvmField val Date = Property(3, String::class.java, "date", false, "DATE")
        @JvmField val CreateTime = Property(4, Long::class.javaPrimitiveType, "createTime", false, "CREATE_TIME")
    }

    constructor(config: DaoConfig) : super(config)

    constructor(config: DaoConfig, daoSession: DaoSession) : super(config, daoSession)

    override fun bindValues(stmt: DatabaseStatement, entity: LearnTaskTime) {
        // Statements are reused across entities, so old bindings are cleared first. A null id or
        // date then stays unbound, which SQLite stores as NULL.
        stmt.clearBindings()
        // A null id lets SQLite assign the next AUTOINCREMENT key, which updateKeyAfterInsert
        // writes back.
        entity.id?.let { stmt.bindLong(1, it) }
        stmt.bindLong(2, entity.type.toLong())
        stmt.bindLong(3, entity.seconds.toLong())
        entity.date?.let { stmt.bindString(4, it) }
        stmt.bindLong(5, entity.createTime)
    }

    override fun bindValues(stmt: SQLiteStatement, entity: LearnTaskTime) =
        bindValues(StandardDatabaseStatement(stmt), entity)

    override fun readKey(cursor: Cursor, offset: Int): Long? =
        if (cursor.isNull(offset)) null else cursor.getLong(offset)

    /**
     * Example: a row with _id 7, TYPE 2, SECONDS 30 and a NULL DATE at offset 0 becomes
     * LearnTaskTime(7, 2, 30, null, createTime).
     */
    override fun readEntity(cursor: Cursor, offset: Int) = LearnTaskTime(
        if (cursor.isNull(offset)) null else cursor.getLong(offset),
        cursor.getInt(offset + 1),
        cursor.getInt(offset + 2),
        if (cursor.isNull(offset + 3)) null else cursor.getString(offset + 3),
        cursor.getLong(offset + 4)
    )

    /**
     * Refills an existing instance in place, so the object that callers or the identity scope
     * already hold stays the same.
     */
    override fun readEntity(cursor: Cursor, entity: LearnTaskTime, offset: Int) {
        entity.id = if (cursor.isNull(offset)) null else cursor.getLong(offset)
        entity.type = cursor.getInt(offset + 1)
        entity.seconds = cursor.getInt(offset + 2)
        entity.date = if (cursor.isNull(offset + 3)) null else cursor.getString(offset + 3)
        entity.createTime = cursor.getLong(offset + 4)
    }

    /**
     * rowId is the key SQLite assigned on insert; storing it lets the same entity be updated or
     * deleted afterwards.
     */
    override fun updateKeyAfterInsert(entity: LearnTaskTime, rowId: Long): Long {
        entity.id = rowId
        return rowId
    }

    override fun getKey(entity: LearnTaskTime?): Long? = entity?.id

    override fun hasKey(entity: LearnTaskTime): Boolean = entity.id != null

    override fun isEntityUpdateable() = true

    companion object {
        const val TABLENAME = "LEARN_TASK_TIME"

        fun createTable(db: Database, ifNotExists: Boolean) {
            val constraint = if (ifNotExists) "IF NOT EXISTS " else ""
            // AUTOINCREMENT stops SQLite from reusing the key of a deleted row. DATE is the only
            // column allowed to be NULL.
            db.execSQL("CREATE TABLE $constraint\"LEARN_TASK_TIME\" (" +
                    "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                    "\"TYPE\" INTEGER NOT NULL ," +
                    "\"SECONDS\" INTEGER NOT NULL ," +
                    "\"DATE\" TEXT," +
                    "\"CREATE_TIME\" INTEGER NOT NULL );")
        }

        fun dropTable(db: Database, ifExists: Boolean) {
            db.execSQL("DROP TABLE " + (if (ifExists) "IF EXISTS " else "") + "\"LEARN_TASK_TIME\"")
        }
    }
}
