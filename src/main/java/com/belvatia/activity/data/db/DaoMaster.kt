/*
 * Ties the two DAOs to one database and schema version. The init block registers each DAO's
 * config, newSession hands those configs to a DaoSession, and the open helpers create or rebuild
 * the tables through the companion. A DAO added to the schema must appear in registerDaoClass,
 * createAllTables and dropAllTables alike, or sessions and tables drift apart.
 */
package com.belvatia.activity.data.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import org.greenrobot.greendao.AbstractDaoMaster
import org.greenrobot.greendao.database.Database
import org.greenrobot.greendao.database.DatabaseOpenHelper
import org.greenrobot.greendao.database.StandardDatabase
import org.greenrobot.greendao.identityscope.IdentityScopeType

/** Master of the app's schema, in the form greenDAO generates (written by hand). */
class DaoMaster(db: Database) : AbstractDaoMaster(db, SCHEMA_VERSION) {

    constructor(db: SQLiteDatabase) : this(StandardDatabase(db))

    /**
     * A DAO missing here makes DaoSession's getValue throw when a session is built.
     */
    init {
        registerDaoClass(LearnTaskTimeDao::class.java)
        registerDaoClass(VideoRecordDao::class.java)
    }

    override fun newSession(): DaoSession = DaoSession(db, IdentityScopeType.Session, daoConfigMap)

    override fun newSession(type: IdentityScopeType): DaoSession = DaoSession(db, type, daoConfigMap)

    /**
     * ifNotExists is false because onCreate runs only on a database that has no tables yet.
     */
    abstract class OpenHelper(context: Context, name: String) : DatabaseOpenHelper(context, name, SCHEMA_VERSION) {
        override fun onCreate(db: Database) {
            createAllTables(db, false)
        }
    }

    /** Drops all tables on upgrade, then creates them again. */
    class DevOpenHelper(context: Context, name: String) : OpenHelper(context, name) {
        override fun onUpgrade(db: Database, oldVersion: Int, newVersion: Int) {
            dropAllTables(db, true)
            onCreate(db)
        }
    }

    companion object {
        /**
         * Raising this makes the open helper call onUpgrade on an existing database, which in
         * DevOpenHelper erases every stored record.
         */
        const val SCHEMA_VERSION = 1

        fun createAllTables(db: Database, ifNotExists: Boolean) {
            LearnTaskTimeDao.createTable(db, ifNotExists)
            VideoRecordDao.createTable(db, ifNotExists)
        }

        fun dropAllTables(db: Database, ifExists: Boolean) {
            LearnTaskTimeDao.dropTable(db, ifExists)
            VideoRecordDao.dropTable(db, ifExists)
        }
    }
}
