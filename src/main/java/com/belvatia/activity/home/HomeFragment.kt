/*
 * Shows a home-screen promotional dialog whenever the view model publishes a banner, and sets a
 * dark-font status bar on black each time the fragment becomes visible. The view model is created
 * once the view exists and its banner LiveData is observed here. A banner is requested at setup
 * and again on every onVisible call. A null banner, or one that arrives while a dialog is still
 * open, is ignored. EventBus registration spans the view's lifetime, from onViewCreated to
 * onDestroyView.
 */
package com.belvatia.activity.home

import android.os.Bundle
import android.view.View

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.gyf.immersionbar.ImmersionBar
import com.belvatia.activity.data.model.common.BannerImagesBean
import com.belvatia.activity.event.notify.LoginNotify
import com.belvatia.activity.extensions.bindViewModel
import com.belvatia.activity.ui.base.BaseActivity
import com.belvatia.activity.ui.base.BaseFragment
import com.belvatia.activity.widget.dialog.HomeImageOperateDialog
import com.belvatia.xxb.english.R

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HomeFragment : BaseFragment(){

    /**
     * Keeps the last dialog so a later banner can't stack a second one and so onDestroy can
     * dismiss it.
     */
    private var dialog: HomeImageOperateDialog? = null

    private lateinit var viewModel: HomeFragmentViewModel
    private fun setupViewModel() {
        viewModel = ViewModelProvider(this,
            HomeFragmentViewModelFactory(this)).get(HomeFragmentViewModel::class.java)
        // The ViewModel outlives a recreated fragment, so its loads are tied to the current one.
        viewModel.owner = this
        bindViewModel(viewModel)
        // The fragment itself is the lifecycle owner here, so the observer stays attached until
        // the fragment is destroyed, not just its view.
        viewModel.bannerLiveData.observe(this, Observer<BannerImagesBean.Banner> { banner ->
            if (banner == null) {
                return@Observer
            }
            // Setup and onVisible can both trigger a load, and this check stops a second result
            // from opening another dialog over the first.
            if (dialog?.isShowing == true) {
                return@Observer
            }
            // The hosting activity must be a BaseActivity, or this cast throws ClassCastException.
            val baseActivity = activity as BaseActivity
            dialog = HomeImageOperateDialog(baseActivity)
            dialog?.let {
                it.banner = banner
                it.setCanceledOnTouchOutside(false)
                it.show()
            }
        })
        viewModel.loadHomeOneMinDialog()
    }

    override fun provideLayout(): Int {
        return R.layout.layout_home_fragment
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes a dialog that is still open so it doesn't outlive the fragment.
        dialog?.dismiss()
    }

    override fun onSupportVisible() {
        super.onSupportVisible()
        ImmersionBar.with(this).apply {
            statusBarDarkFont(true, 0.2f)
            statusBarColor(R.color.black)
        }.init()

    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViewModel()
        // Registering here and unregistering in onDestroyView keeps the pair balanced when the
        // view is recreated, since EventBus throws if the same subscriber registers twice.
        EventBus.getDefault().register(this)

    }

    override fun onVisible() {
        super.onVisible()
        viewModel.loadHomeOneMinDialog()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginSuccess(loginNotify: LoginNotify) {

    }

}
