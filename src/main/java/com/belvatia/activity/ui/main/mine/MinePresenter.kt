/*
 * Feeds the profile screen from the shared user in AppLike and from EventBus events, which arrive
 * only between start and stop. Login, user-change and sticky home and VIP events redraw the
 * profile, grade, VIP expiry and scholarship rows. Home data that arrives before the user data is
 * ready is parked in pendingUserHome and shown by the next refreshUserInfo, which then marks the
 * data ready. vipEndText is shared: the VIP event sets it, and refreshUserInfo computes a fallback
 * date only while it is empty.
 */
package com.belvatia.activity.ui.main.mine

import android.content.Context
import androidx.fragment.app.Fragment
import com.belvatia.activity.AppLike
import com.belvatia.activity.data.model.common.UserHomeBean
import com.belvatia.activity.data.model.vip.VipBean
import com.belvatia.activity.event.notify.LoginNotify
import com.belvatia.activity.event.bus.UserInfoChangedEvent
import com.belvatia.activity.http.repository.UserRepository
import com.belvatia.activity.utils.GradeFormatter
import com.belvatia.activity.utils.TimeUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 个人界面 Presenter
 */
class MinePresenter constructor(
    context: Context?,
    private val view: MineViewContract
) : MinePresenterContract {

    /**
     * Last bind status from checkBindStatus, passed straight to the view.
     */
    private var phoneBound: Boolean = false
    private var wechatBound: Boolean = false

    /**
     * False until a type 1 login notice arrives or refreshUserInfo flushes a pending home bean. It
     * decides whether home data is shown now or parked.
     */
    private var userDataReady = false
    // 用户数据就绪前收到的首页数据，待 refreshUserInfo 时再展示
    private var pendingUserHome: UserHomeBean? = null
    /**
     * Expiry text shared by onVipStatusLoaded and refreshUserInfo. Once set, later refreshes reuse
     * it.
     */
    private var vipEndText : String = ""


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginSuccess(loginNotify: LoginNotify) {
        when (loginNotify.type) {
            // refreshUserInfo runs while userDataReady may still be false, so any parked home bean
            // is shown before the flag is set.
            1 -> {
                refreshUserInfo()
                userDataReady = true
            }
            // Redraws the user and resets the VIP and scholarship rows to empty defaults, leaving
            // userDataReady as it was.
            2 -> {
                refreshUserInfo()
                view.showVipStatus(false, "")
                view.showScholarship("0", 0, false)
            }
        }

    }

    /**
     * Sticky, so the last posted UserHomeBean is delivered again when start registers.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onUserHomeStatusLoaded(userHomeBean: UserHomeBean) {
        if (this.userDataReady) {
            updateUserHome(userHomeBean)
        } else {
            pendingUserHome = userHomeBean
        }


    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserInfoChanged(notify: UserInfoChangedEvent) {
        refreshUserInfo()
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onVipStatusLoaded(vip: VipBean) {
        // A VIP user with end text returns early, showing the permanent label for lifelong VIP and
        // the server text otherwise. For anyone else the text is kept only when expiry days are
        // also present, and is cleared if not.
        if (AppLike.getUser().isVip()) {
            if (!vip.vipEndText.isNullOrEmpty()) {
                if (vip.lifelongVip) {
                    vipEndText = "永久有效"
                    view.showVipStatus(
                        AppLike.getUser().isVip(),
                        vipEndText,
                    )
                } else {
                    vipEndText = vip.vipEndText?:""
                    view.showVipStatus(AppLike.getUser().isVip(), vipEndText)
                }
                return
            }
        }
        if (vip.vipExpireDays!=null && !vip.vipEndText.isNullOrEmpty() ) {
            vipEndText = vip.vipEndText?:""

        }else{
            vipEndText = ""
        }
        view.showVipStatus(AppLike.getUser().isVip(), vipEndText)
    }

    override fun start() {
        EventBus.getDefault().register(this)
    }


    fun stop() {
        EventBus.getDefault().unregister(this)
    }


    fun refreshUserInfo() {
        if (AppLike.getUser().isLoggedOut()) {
            view.showLoggedOut()
        } else {
            view.showProfile(AppLike.getUser().getNickname(), AppLike.getUser().getAvatar())
            view.setName(AppLike.getUser().getName() ?: "")
            // Falls back to the first-grade label when the formatter returns null.
            view.showGrade(GradeFormatter.format(AppLike.getUser().getGrade()) ?: "一年级")

            // For example, with empty text, VIP status and 30 days left, this gives today plus 30
            // days as yyyy-MM-dd followed by the expiry suffix.
            if (vipEndText.isEmpty() && AppLike.getUser().isVip() && AppLike.getUser().getVipDays() > 0) {
                vipEndText = TimeUtils.now().plusDays(AppLike.getUser().getVipDays())
                    .toString("yyyy-MM-dd") + "到期"
            }
            view.showVipStatus(AppLike.getUser().isVip(), vipEndText)
        }

        // Flushes home data that arrived before the user was ready; with nothing parked, the flag
        // stays false.
        if (!userDataReady) {
            pendingUserHome?.let {
                updateUserHome(it)
                userDataReady = true
            }
        }
    }

    private fun updateUserHome(bean: UserHomeBean) {
        // An assistant teacher counts only with an id other than -1 and a non-empty name; missing
        // data counts as none.
        val hasAssistTeacher =
            bean.data?.assistTeacher?.let {
                it.id != -1 && it.name.isNotEmpty()
            } ?: false

        bean.data?.let {
            view.showEnrollPartner(it.isEnrollPartner)
        }

        // Missing data shows a scholarship of 0 and 0 papers.
        view.showScholarship(
            bean.data?.scholarship ?: "0",
            bean.data?.weeklyPaper ?: 0,
            hasAssistTeacher
        )

    }


    /**
     * The view must be a MineFragment. The failure callback is empty, so on error the bind rows
     * keep their last values.
     */
    fun checkBindStatus() {
        UserRepository.getInstance()
            .getBindStatus(
                view as MineFragment,
                { phoneBinded, wechatBinded ->
                    phoneBound = phoneBinded
                    wechatBound = wechatBinded
                    view.showBindStatus(phoneBound, wechatBound)
                }, {})

        // Sent right after the bind request, without waiting for its result.
        UserRepository.getInstance().loadUserStatus(view)
    }


    /**
     * Does nothing when the view is not a Fragment.
     */
    fun refreshUserFragment() {
        (view as? Fragment)?.let {
            UserRepository.getInstance().refreshUser(it)
        }
    }
}
