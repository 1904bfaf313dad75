/*
 * Holds the process-wide application object. Its companion hands that object, the server clock and
 * the current user to code that has no Context. onCreate stores the instance and starts MMKV and
 * the database; the companion accessors fail until it has run. The user is read lazily from
 * AppStore and cached in memory. Only updateUser replaces it, and that also persists it and posts
 * UserInfoChangedEvent. Login, VIP and grade answers all derive from that cached UserInfo, and a
 * grade the user saved takes precedence over the profile's.
 */
package com.belvatia.activity

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.SystemClock
import com.belvatia.activity.data.db.DaoManager
import com.belvatia.activity.data.store.AppStore
import com.belvatia.activity.event.bus.UserInfoChangedEvent
import com.tencent.mmkv.MMKV
import org.greenrobot.eventbus.EventBus

class AppLike : Application() {

    companion object {
        /**
         * Set in onCreate; reading it earlier throws UninitializedPropertyAccessException.
         */
        private lateinit var app: AppLike
        /**
         * Created with the companion, so it exists before onCreate and all callers share one sync
         * state.
         */
        private val clock = ServerClock()

        /**
         * Without this JVM name the property's getter would compile to getInstance() and clash
         * with the function of that name below.
         */
        @get:JvmName("instanceProperty")
        val instance: AppLike
            get() = app

        fun instance(): AppLike = app

        fun getInstance(): AppLike = app

        fun getContext(): Context = app

        fun serverClock(): ServerClock = clock

        fun getUser(): UserInfo = app.currentUser()

        fun userInfo(): UserInfo = getUser()

        fun account(): UserInfo = getUser()
    }

    private val appState = AppState(this)
    private var user: UserInfo? = null

    override fun onCreate() {
        super.onCreate()
        // Must precede anything that calls the companion accessors, since they all read app.
        app = this
        MMKV.initialize(this)
        DaoManager.instance.init(this)
    }

    fun state(): AppState = appState

    /**
     * The first call loads the stored user, or a guest UserInfo when none is stored, and caches
     * it. Later AppStore changes are seen only after updateUser replaces the cache.
     */
    private fun currentUser(): UserInfo = user ?: (AppStore.getUser() ?: UserInfo()).also { user = it }

    /** Keeps the user the server reported (after login or a user-info load) and tells the screens. */
    fun updateUser(info: UserInfo) {
        // Cache, disk, then event: a screen reacting to the event already reads the new user
        // through currentUser.
        user = info
        AppStore.saveUser(info)
        EventBus.getDefault().post(UserInfoChangedEvent())
    }

    fun isLogin(): Boolean = currentUser().isLogin()

    /**
     * secondaryId defaults to -1, so a guest or a user without one gives false.
     */
    fun isSecondaryUser(): Boolean = currentUser().getSecondaryId() > 0

    fun getSecondaryUserId(): Int = currentUser().getSecondaryId()

    fun isGradeSaved(): Boolean = AppStore.getSavedGrade() > 0

    fun getSavedGrade(): Int = AppStore.getSavedGrade()

    fun saveGrade(grade: Int) = AppStore.setSavedGrade(grade)

    /**
     * A grade of 0 or less from the server falls back to 1.
     */
    fun getDefaultGrade(): Int = currentUser().getGrade().takeIf { it > 0 } ?: 1

    /**
     * Example: a saved grade of 3 gives 3 whatever the profile says. With nothing saved and a
     * profile grade of 0, the result is 1.
     */
    val grade: Int
        get() = if (isGradeSaved()) getSavedGrade() else getDefaultGrade()

    fun getApplicationId(): String = packageName

    fun getAppIcon(): Drawable? = applicationInfo.loadIcon(packageManager)

    fun getAppName(): String = applicationInfo.loadLabel(packageManager).toString()

    /** Account deletion is only offered to a signed-in user. */
    fun isAccountDeleteHidden(): Boolean = !isLogin()
}

class AppState(private val app: AppLike) {
    private var active = false

    fun appName(): String = app.getAppName()

    fun setActive(active: Boolean) {
        this.active = active
    }

    fun isActive(): Boolean = active

    /** The channel named by the manifest's "CHANNEL" meta-data, null when there is none. */
    fun channel(): String? = try {
        // A missing package and a missing meta-data bundle both end in null rather than an
        // exception.
        app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
            .metaData?.get("CHANNEL")?.toString()
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }
}

/** The server's time as last read from a response's Date header, carried forward by elapsedRealtime. */
class ServerClock {
    /**
     * Volatile so values written on one thread are seen by readers on others; a serverMillis of 0
     * means no response has been seen yet.
     */
    @Volatile private var serverMillis = 0L
    @Volatile private var elapsedRealtime = 0L

    /**
     * Must be paired with updateElapsedRealtime, given the elapsedRealtime read when the Date
     * header arrived, or the offset added in currentTimeMillis is wrong.
     */
    fun updateServerMillis(millis: Long) {
        serverMillis = millis
    }

    fun updateElapsedRealtime(elapsed: Long) {
        elapsedRealtime = elapsed
    }

    fun isSynced(): Boolean = serverMillis > 0

    /**
     * Example: server time 1,000,000 stamped at elapsed 50,000 gives 1,003,000 at elapsed 53,000.
     * Before any sync this is the device clock.
     */
    fun currentTimeMillis(): Long =
        if (isSynced()) serverMillis + (SystemClock.elapsedRealtime() - elapsedRealtime) else System.currentTimeMillis()
}

/** The signed-in user as the server's user info gave it; a fresh instance is a guest, never VIP. */
class UserInfo(
    private val id: Int = -1,
    private val nickname: String? = null,
    private val avatar: String? = null,
    private val name: String? = null,
    private val grade: Int = 0,
    private val vip: Boolean = false,
    private val vipDays: Int = 0,
    private val secondaryId: Int = -1,
    private val token: String? = null
) {
    fun getId(): Int = id

    /**
     * Null for any id of 0 or less, such as the default -1.
     */
    fun userId(): String? = if (id > 0) id.toString() else null

    fun isLogin(): Boolean = id > 0

    fun isLoggedOut(): Boolean = !isLogin()

    fun isGuest(): Boolean = !isLogin()

    /**
     * The server's vip flag counts only while id is positive, so a guest is never VIP and
     * getVipDays gives 0.
     */
    fun isVip(): Boolean = isLogin() && vip

    fun getNickname(): String = nickname ?: ""

    fun getAvatar(): String? = avatar

    fun getName(): String? = name

    fun getGrade(): Int = grade

    fun getVipDays(): Int = if (isVip()) vipDays else 0

    fun getSecondaryId(): Int = secondaryId

    fun getToken(): String? = token
}
