/*
 * Draws the mine tab from MinePresenter's MineViewContract callbacks. The presenter is made with
 * the view, started and asked for user info at once, and asked again each time the tab becomes
 * visible. The bind status is requested only for a signed-in user. The presenter is stopped and
 * dropped when the view is destroyed.
 */
package com.belvatia.activity.ui.main.mine

import android.os.Bundle
import android.view.View
import com.belvatia.activity.AppLike
import com.belvatia.activity.image.XXBImageLoader
import com.belvatia.activity.ui.base.BaseFragment
import com.belvatia.activity.ui.login.onestep.ShanyanLoginHelper
import com.belvatia.xxb.english.R
import kotlinx.android.synthetic.main.fragment_mine.*

/**
 * The "mine" tab: the user's profile, grade, VIP state, scholarship, weekly papers, assist
 * teacher and bind status, as MinePresenter gives them. A guest taps the name to sign in.
 */
class MineFragment : BaseFragment(), MineViewContract {

    private var presenter: MinePresenter? = null

    override fun provideLayout(): Int = R.layout.fragment_mine

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mine_nickname_tv.setOnClickListener {
            // For a signed-in user the tap does nothing.
            if (AppLike.getUser().isLoggedOut()) {
                // needFinish false: after sign-in the app returns to this screen instead of going
                // to the main screen.
                ShanyanLoginHelper.instance.login(needFinish = false)
            }
        }
        presenter = MinePresenter(context, this).also {
            it.start()
            it.refreshUserInfo()
            // Guests skip the bind check; showLoggedOut clears the bind texts instead.
            if (!AppLike.getUser().isLoggedOut()) it.checkBindStatus()
        }
    }

    override fun onVisible() {
        super.onVisible()
        // Each time the tab is shown again, the user info and, when signed in, the bind status are
        // reloaded.
        presenter?.refreshUserInfo()
        if (!AppLike.getUser().isLoggedOut()) presenter?.checkBindStatus()
    }

    override fun onDestroyView() {
        // Stopped before super so the presenter is stopped while the views still exist.
        presenter?.stop()
        presenter = null
        super.onDestroyView()
    }

    override fun showProfile(name: String, avatar: String?) {
        mine_nickname_tv.text = name
        XXBImageLoader.getInstance().load(context, avatar, mine_avatar_iv, R.mipmap.ic_main_avatar_holder)
    }

    override fun setName(name: String) {
        mine_name_tv.text = name
        // An empty name hides the row instead of leaving a blank line.
        mine_name_tv.visibility = if (name.isEmpty()) View.GONE else View.VISIBLE
    }

    override fun showGrade(grade: String) {
        mine_grade_tv.text = grade
    }

    override fun showVipStatus(isValid: Boolean, expirationDate: String) {
        // Three cases: not valid shows not opened; valid with an empty date shows opened;
        // otherwise the expiration date follows the label.
        mine_vip_tv.text = when {
            !isValid -> "${getString(R.string.main_mine_vip)}：未开通"
            expirationDate.isEmpty() -> "${getString(R.string.main_mine_vip)}：已开通"
            else -> "${getString(R.string.main_mine_vip)}：$expirationDate"
        }
    }

    override fun showScholarship(score: String, papers: Int, hasHeadTeacher: Boolean) {
        mine_scholarship_tv.text = "${getString(R.string.main_mine_scholarship)}：$score"
        mine_papers_tv.text = "${getString(R.string.main_mine_papers)}：$papers"
        // Shows only whether a head teacher exists: assigned or none.
        mine_teacher_tv.text = "${getString(R.string.main_mine_teacher)}：${if (hasHeadTeacher) "已分配" else "暂无"}"
    }

    override fun showLoggedOut() {
        mine_nickname_tv.text = getString(R.string.main_mine_login)
        mine_name_tv.visibility = View.GONE
        mine_grade_tv.text = ""
        // The placeholder avatar replaces any loaded picture.
        mine_avatar_iv.setImageResource(R.mipmap.ic_main_avatar_holder)
        // Reuses the VIP text, whose invalid case gives the not-opened line.
        showVipStatus(false, "")
        mine_phone_tv.text = ""
        mine_wechat_tv.text = ""
    }

    override fun showBindStatus(hasPhone: Boolean, hasWechat: Boolean) {
        mine_phone_tv.text = "${getString(R.string.main_mine_phone)}：${if (hasPhone) "已绑定" else "未绑定"}"
        mine_wechat_tv.text = "${getString(R.string.main_mine_wechat)}：${if (hasWechat) "已绑定" else "未绑定"}"
    }

    override fun showEnrollPartner(enrollPartner: Boolean) {
        // Not enrolled empties and hides the row.
        mine_partner_tv.text = if (enrollPartner) "${getString(R.string.main_mine_partner)}：已报名" else ""
        mine_partner_tv.visibility = if (enrollPartner) View.VISIBLE else View.GONE
    }
}
