/*
 * Reads and writes the app's settings in the "app_store" SharedPreferences file, through one
 * getter and setter pair per value. Subject-keyed values append the subject name to a key prefix,
 * so each subject gets its own entry. Setters use apply, which updates memory at once and writes
 * to disk in the background; only refreshAfterClassOpen writes synchronously. The user profile is
 * stored as Gson JSON text.
 */
package com.belvatia.activity.data.store

import android.content.Context
import android.content.SharedPreferences
import com.belvatia.activity.AppLike
import com.belvatia.activity.UserInfo
import com.google.gson.Gson

/**
 * The app's settings and remembered choices, kept in SharedPreferences. Subject-keyed values
 * (book, edition, grade, term, flag) are stored per subject name.
 */
object AppStore {

    /**
     * These key strings are what is stored on disk, so changing one makes the values saved under
     * it unreachable.
     */
    private const val PLAY_MODE = "play_mode"
    private const val LOCK_ON = "account_lock_on"
    /**
     * Prefixes ending in "_" get the subject appended, as in BOOK_ID + subject. The edition is
     * stored under UNIT_ID and the term under SECTION_ID.
     */
    private const val BOOK_ID = "book_id_"
    private const val UNIT_ID = "unit_id_"
    private const val GRADE_ID = "grade_id_"
    private const val SECTION_ID = "section_id_"
    private const val FLAG = "flag_"
    private const val CLASS_OPENED_AT = "class_opened_at_"
    private const val TODAY_LEARN_TIME = "today_learn_time"
    private const val TOTAL_LEARN_TIME = "total_learn_time"
    private const val SAVED_GRADE = "saved_grade"
    private const val USER = "user"

    /**
     * The file is looked up on every access. Android keeps one SharedPreferences instance per file
     * name, so each lookup returns the same object.
     */
    private val prefs: SharedPreferences
        get() = AppLike.getContext().getSharedPreferences("app_store", Context.MODE_PRIVATE)

    /** 1 plays the list in order, 2 repeats one, 3 plays one and stops. */
    fun getPlayMode(): Int = prefs.getInt(PLAY_MODE, 1)

    fun setPlayMode(mode: Int) = prefs.edit().putInt(PLAY_MODE, mode).apply()

    fun isLockOn(): Boolean = prefs.getBoolean(LOCK_ON, false)

    fun setLockOn(lockOn: Boolean) = prefs.edit().putBoolean(LOCK_ON, lockOn).apply()

    /**
     * -1 means no book has been saved for the subject.
     */
    fun getBookId(subject: String): Int = prefs.getInt(BOOK_ID + subject, -1)

    fun setBookId(subject: String, bookId: Int) = prefs.edit().putInt(BOOK_ID + subject, bookId).apply()

    /**
     * Returns null when no edition was ever saved, which getOptionalInt tells apart from a stored
     * 0.
     */
    fun getSavedEdition(subject: String): Int? = getOptionalInt(UNIT_ID + subject)

    fun setSavedEdition(subject: String, edition: Int) = prefs.edit().putInt(UNIT_ID + subject, edition).apply()

    fun getGradeId(subject: String): Int = prefs.getInt(GRADE_ID + subject, -1)

    fun setGradeId(subject: String, gradeId: Int) = prefs.edit().putInt(GRADE_ID + subject, gradeId).apply()

    fun getSavedTerm(subject: String): Int? = getOptionalInt(SECTION_ID + subject)

    fun setSavedTerm(subject: String, term: Int) = prefs.edit().putInt(SECTION_ID + subject, term).apply()

    fun isFlagSet(subject: String): Boolean = prefs.getBoolean(FLAG + subject, false)

    fun setFlagSet(subject: String, set: Boolean) = prefs.edit().putBoolean(FLAG + subject, set).apply()

    /** Records when a class of the subject was first opened and writes the store through (call off the main thread). */
    fun refreshAfterClassOpen(subject: String) {
        // commit writes to disk before it returns, unlike the apply calls elsewhere; that is the
        // reason for the off-main-thread rule. Each call replaces the stored time with the current
        // milliseconds.
        prefs.edit().putLong(CLASS_OPENED_AT + subject, System.currentTimeMillis()).commit()
    }

    fun getTodayLearnTime(): Int = prefs.getInt(TODAY_LEARN_TIME, 0)

    fun setTodayLearnTime(seconds: Int) = prefs.edit().putInt(TODAY_LEARN_TIME, seconds).apply()

    fun getTotalLearnTime(): Int = prefs.getInt(TOTAL_LEARN_TIME, 0)

    fun setTotalLearnTime(seconds: Int) = prefs.edit().putInt(TOTAL_LEARN_TIME, seconds).apply()

    fun getSavedGrade(): Int = prefs.getInt(SAVED_GRADE, -1)

    fun setSavedGrade(grade: Int) = prefs.edit().putInt(SAVED_GRADE, grade).apply()

    /**
     * Returns null when no user is saved or the stored JSON can no longer be parsed into UserInfo;
     * a parse failure is not rethrown.
     */
    fun getUser(): UserInfo? = prefs.getString(USER, null)?.let {
        try {
            Gson().fromJson(it, UserInfo::class.java)
        } catch (e: Exception) {
            null
        }
    }

    fun saveUser(user: UserInfo) = prefs.edit().putString(USER, Gson().toJson(user)).apply()

    /**
     * The 0 default is never returned, because contains is checked first.
     */
    private fun getOptionalInt(key: String): Int? = if (prefs.contains(key)) prefs.getInt(key, 0) else null
}
