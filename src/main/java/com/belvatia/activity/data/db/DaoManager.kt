/*
 * Lazily creates one shared DaoManager. Its session is built on the first init and used by every
 * DAO helper; later init calls keep that first session.
 */
package com.belvatia.activity.data.db

import android.content.Context

/**
 * Owns the greenDAO session over the app's SQLite database. init runs once with the application
 * context (AppLike.onCreate); before it, getDaoSession gives null.
 */
class DaoManager private constructor() {

    @Volatile
    private var daoSession: DaoSession? = null

    @Synchronized
    fun init(context: Context) {
        // The lock plus this check make repeated or concurrent init calls open the database only
        // once.
        if (daoSession == null) {
            // Taking the application context keeps the helper from holding an activity.
            val helper = DaoMaster.DevOpenHelper(context.applicationContext, DB_NAME)
            daoSession = DaoMaster(helper.writableDb).newSession()
        }
    }

    fun getDaoSession(): DaoSession? = daoSession

    companion object {
        const val DB_NAME = "belvatia.db"

        val instance by lazy { DaoManager() }
    }
}
