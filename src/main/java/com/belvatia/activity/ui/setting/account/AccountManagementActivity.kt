/*
 * Account management screen. One item toggles a lock flag kept in AppStore, and another opens the
 * cancellation screen. The lock icon is set from the stored flag when the screen opens. Each tap
 * flips the flag, updates the icon and then starts updateLockState on mainScope. The delete
 * section is hidden whenever AppLike reports that account deletion is hidden.
 */
package com.belvatia.activity.ui.setting.account

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import com.belvatia.activity.AppLike
import com.belvatia.activity.R
import com.belvatia.activity.data.store.AppStore
import com.belvatia.activity.mainScope
import com.belvatia.activity.ui.base.BaseActivity
import com.belvatia.activity.widget.InformationItemView

import kotlinx.coroutines.launch

class AccountManagementActivity : BaseActivity() {

    override fun provideLayout(): Int = com.belvatia.xxb.english.R.layout.activity_account_management

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle("账户管理页")
        setToolbarTitle(getString(com.belvatia.xxb.english.R.string.account_management))

        findViewById<InformationItemView>(R.id.account_management_close).setRightIconRes(if (AppStore.isLockOn()) com.belvatia.xxb.english.R.mipmap.ic_lock_on else com.belvatia.xxb.english.R.mipmap.ic_lock_off)
        findViewById<InformationItemView>(R.id.account_management_remove).setOnClickListener {
            startActivity(Intent(this, AccountCancellationActivity::class.java))
        }
        findViewById<InformationItemView>(R.id.account_management_close).setOnClickListener {
            // The flag is read fresh from AppStore on every tap. For example, stored true becomes
            // false, false is written back, and the lock-off icon is shown.
            val lockOn = !AppStore.isLockOn()
            AppStore.setLockOn(lockOn)
            findViewById<InformationItemView>(R.id.account_management_close).setRightIconRes(if (lockOn) com.belvatia.xxb.english.R.mipmap.ic_lock_on else com.belvatia.xxb.english.R.mipmap.ic_lock_off)

            // The store and the icon are already updated before this coroutine runs, so the screen
            // does not wait for updateLockState.
            mainScope.launch { updateLockState(lockOn) }
        }

        // Visibility is decided once in onCreate and is not checked again while the screen stays
        // open.
        findViewById<LinearLayout>(R.id.accountDeleteLl).visibility = if (AppLike.getInstance().isAccountDeleteHidden()) View.GONE else View.VISIBLE
    }
}
