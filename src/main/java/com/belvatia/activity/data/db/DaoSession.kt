/*
 * Builds one DAO per table from the master's configs, each with its own identity scope. It
 * registers them by entity class so generic session calls find the right DAO.
 */
package com.belvatia.activity.data.db

import com.belvatia.activity.data.model.entity.LearnTaskTime
import com.belvatia.activity.data.model.entity.VideoRecord
import org.greenrobot.greendao.AbstractDao
import org.greenrobot.greendao.AbstractDaoSession
import org.greenrobot.greendao.database.Database
import org.greenrobot.greendao.identityscope.IdentityScopeType
import org.greenrobot.greendao.internal.DaoConfig

/** Session over the app's DAOs, in the form greenDAO generates (written by hand). */
class DaoSession(
    db: Database,
    type: IdentityScopeType,
    daoConfigMap: Map<Class<out AbstractDao<*, *>>, DaoConfig>
) : AbstractDaoSession(db) {

    /**
     * Cloned so this session's identity-scope cache is its own and leaves the master's config
     * untouched. getValue throws if DaoMaster never registered the DAO.
     */
    private val learnTaskTimeDaoConfig: DaoConfig = daoConfigMap.getValue(LearnTaskTimeDao::class.java).clone()
    private val videoRecordDaoConfig: DaoConfig = daoConfigMap.getValue(VideoRecordDao::class.java).clone()

    val learnTaskTimeDao: LearnTaskTimeDao
    val videoRecordDao: VideoRecordDao

    /**
     * Scopes are set up before the DAOs are constructed, because each DAO takes its identity scope
     * from its config when built.
     */
    init {
        learnTaskTimeDaoConfig.initIdentityScope(type)
        videoRecordDaoConfig.initIdentityScope(type)
        learnTaskTimeDao = LearnTaskTimeDao(learnTaskTimeDaoConfig, this)
        videoRecordDao = VideoRecordDao(videoRecordDaoConfig, this)
        registerDao(LearnTaskTime::class.java, learnTaskTimeDao)
        registerDao(VideoRecord::class.java, videoRecordDao)
    }

    /**
     * Empties both caches, so later loads build fresh entities instead of returning instances held
     * from before.
     */
    fun clear() {
        learnTaskTimeDaoConfig.clearIdentityScope()
        videoRecordDaoConfig.clearIdentityScope()
    }
}
