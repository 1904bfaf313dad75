/*
 * Stores one playback record per video, keyed by the video's own id, and maps those rows to
 * VideoRecord entities the way greenDAO expects. Its companion adds shortcuts that reach the DAO
 * through DaoManager's shared session. Properties, the table columns, the bind indexes and the
 * cursor offsets list the same four columns in one order and must change together.
 */
package com.belvatia.activity.data.db

import android.database.Cursor
import android.database.sqlite.SQLiteStatement
import com.belvatia.activity.data.model.entity.VideoRecord
import org.greenrobot.greendao.AbstractDao
import org.greenrobot.greendao.Property
import org.greenrobot.greendao.database.Database
import org.greenrobot.greendao.database.DatabaseStatement
import org.greenrobot.greendao.database.StandardDatabaseStatement
import org.greenrobot.greendao.internal.DaoConfig

/**
 * DAO of table "VIDEO_RECORD" (keyed by video id), in the form greenDAO generates (written by
 * hand); getRecord and saveRecord are the calls the video screen makes, off the main thread.
 */
class VideoRecordDao : AbstractDao<VideoRecord, Long> {

    object Properties {
        /**
         * The video id is the primary key here, so the entity supplies it rather than SQLite
         * generating it.
         */
        @JvmField val VideoId = Property(0, Long::class.javaObjectType, "videoId", true, "_id")
        @JvmField val Seconds = Property(1, Int::class.javaPrimitiveType, "seconds", false, "SECONDS")
        @JvmField val ActualSeconds = Property(2, Int::class.javaPrimitiveType, "actualSeconds", false, "ACTUAL_SECONDS")
        @JvmField val UpdateTime = Property(3, Long::class.javaPrimitiveType, "updateTime", false, "UPDATE_TIME")
    }

    constructor(config: DaoConfig) : super(config)

    constructor(config: DaoConfig, daoSession: DaoSession) : super(config, daoSession)

    override fun bindValues(stmt: DatabaseStatement, entity: VideoRecord) {
        // Cleared because statements are reused; a null videoId stays unbound.
        stmt.clearBindings()
        entity.videoId?.let { stmt.bindLong(1, it) }
        stmt.bindLong(2, entity.seconds.toLong())
        stmt.bindLong(3, entity.actualSeconds.toLong())
        stmt.bindLong(4, entity.updateTime)
    }

    override fun bindValues(stmt: SQLiteStatement, entity: VideoRecord) =
        bindValues(StandardDatabaseStatement(stmt), entity)

    override fun readKey(cursor: Cursor, offset: Int): Long? =
        if (cursor.isNull(offset)) null else cursor.getLong(offset)

    /**
     * Example: a row with _id 42, SECONDS 120 and ACTUAL_SECONDS 95 at offset 0 becomes
     * VideoRecord(42, 120, 95, updateTime).
     */
    override fun readEntity(cursor: Cursor, offset: Int) = VideoRecord(
        if (cursor.isNull(offset)) null else cursor.getLong(offset),
        cursor.getInt(offset + 1),
        cursor.getInt(offset + 2),
        cursor.getLong(offset + 3)
    )

    override fun readEntity(cursor: Cursor, entity: VideoRecord, offset: Int) {
        entity.videoId = if (cursor.isNull(offset)) null else cursor.getLong(offset)
        entity.seconds = cursor.getInt(offset + 1)
        entity.actualSeconds = cursor.getInt(offset + 2)
        entity.updateTime = cursor.getLong(offset + 3)
    }

    /**
     * Only matters for a record inserted with no videoId; SQLite's row id then becomes the key.
     */
    override fun updateKeyAfterInsert(entity: VideoRecord, rowId: Long): Long {
        entity.videoId = rowId
        return rowId
    }

    override fun getKey(entity: VideoRecord?): Long? = entity?.videoId

    override fun hasKey(entity: VideoRecord): Boolean = entity.videoId != null

    override fun isEntityUpdateable() = true

    companion object {
        const val TABLENAME = "VIDEO_RECORD"

        fun createTable(db: Database, ifNotExists: Boolean) {
            val constraint = if (ifNotExists) "IF NOT EXISTS " else ""
            // No AUTOINCREMENT: the keys are video ids. A second row for the same video collides
            // on the INTEGER PRIMARY KEY instead of being added.
            db.execSQL("CREATE TABLE $constraint\"VIDEO_RECORD\" (" +
                    "\"_id\" INTEGER PRIMARY KEY ," +
                    "\"SECONDS\" INTEGER NOT NULL ," +
                    "\"ACTUAL_SECONDS\" INTEGER NOT NULL ," +
                    "\"UPDATE_TIME\" INTEGER NOT NULL );")
        }

        fun dropTable(db: Database, ifExists: Boolean) {
            db.execSQL("DROP TABLE " + (if (ifExists) "IF EXISTS " else "") + "\"VIDEO_RECORD\"")
        }

        /**
         * Read through DaoManager at each use, so before DaoManager.init it is null and both
         * helpers below do nothing.
         */
        private val dao: VideoRecordDao?
            get() = DaoManager.instance.getDaoSession()?.videoRecordDao

        /**
         * Null when the video has no record or the database is not yet open.
         */
        fun getRecord(videoId: Long): VideoRecord? = dao?.load(videoId)

        /**
         * insertOrReplace overwrites any earlier record of the same video, so only the latest
         * call's values survive. watchTime lands in ACTUAL_SECONDS, and updateTime is the device
         * clock at saving.
         */
        fun saveRecord(videoId: Long, seconds: Int, watchTime: Int) {
            dao?.insertOrReplace(VideoRecord(videoId, seconds, watchTime, System.currentTimeMillis()))
        }
    }
}
