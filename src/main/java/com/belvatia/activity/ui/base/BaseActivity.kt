/*
 * Builds the content view once in onCreate from the overridable flags, which must give their
 * answer before setContentView runs. It then serves the BaseView calls: one loading dialog at a
 * time, status changes forwarded to the LoadingLayout when there is one, and a CompositeDisposable
 * emptied in onDestroy.
 */
package com.belvatia.activity.ui.base

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatActivity
import com.belvatia.activity.showToast
import com.belvatia.activity.widget.LoadingLayout
import com.belvatia.xxb.english.R
import com.gyf.immersionbar.ImmersionBar
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * The shell of every screen: in base mode the layout of provideLayout() goes below a toolbar
 * (title, back, right icon) and, with enableMultiStatus(), inside a LoadingLayout that shows the
 * loading/empty/error/no-network states. Without base mode the layout is the whole screen.
 */
abstract class BaseActivity : AppCompatActivity(), BaseView {

    /**
     * Null unless base mode and enableMultiStatus() are both on; the status methods then do
     * nothing.
     */
    private var statusLayout: LoadingLayout? = null
    private var loadingDialog: LoadingDialog? = null
    /**
     * The LoadingLayout's retry always goes through this field, so a listener set before or after
     * onCreate is used; with none set, a retry does nothing.
     */
    private var retryClickListener: View.OnClickListener? = null
    private val disposables = CompositeDisposable()

    abstract fun provideLayout(): Int

    open fun baseMode(): Boolean = true

    open fun enableToolbar(): Boolean = true

    open fun enableShadow(): Boolean = true

    open fun enableLightStatusBar(): Boolean = true

    open fun enableMultiStatus(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (baseMode()) {
            setContentView(R.layout.activity_base)
            val container = findViewById<FrameLayout>(R.id.base_container)
            // Inflated with the container as parent but not attached, so the root's layout params
            // are kept.
            val content = layoutInflater.inflate(provideLayout(), container, false)
            if (enableMultiStatus()) {
                statusLayout = LoadingLayout(this).apply {
                    // Index 0 puts the content before any child the LoadingLayout already holds.
                    addView(content, 0)
                    setOnRetryClickListener(View.OnClickListener { retryClickListener?.onClick(it) })
                }
                container.addView(statusLayout)
            } else {
                container.addView(content)
            }
            findViewById<View>(R.id.base_toolbar).visibility = if (enableToolbar()) View.VISIBLE else View.GONE
            // The shadow shows only when the toolbar does.
            findViewById<View>(R.id.base_toolbar_shadow).visibility =
                if (enableToolbar() && enableShadow()) View.VISIBLE else View.GONE
            findViewById<View>(R.id.base_back_iv).setOnClickListener { onClickBack() }
            findViewById<View>(R.id.base_right_iv).setOnClickListener { onClickRightIv() }
        } else {
            setContentView(provideLayout())
        }
        // White status bar with dark icons; fitsSystemWindows keeps the content clear of the bar.
        if (enableLightStatusBar()) {
            ImmersionBar.with(this)
                .statusBarColor(R.color.white)
                .statusBarDarkFont(true, 0.2f)
                .fitsSystemWindows(true)
                .init()
        }
    }

    override fun onDestroy() {
        // The dialog is dismissed before the window goes, and every added disposable is disposed.
        hideLoading()
        disposables.clear()
        super.onDestroy()
    }

    fun setToolbarTitle(title: String) {
        // findViewById returns null outside base mode, where there is no toolbar, so the title is
        // then dropped.
        val titleTv: TextView? = findViewById(R.id.base_title_tv)
        titleTv?.text = title
    }

    fun setRightIv(@DrawableRes resId: Int) {
        val rightIv: ImageView? = findViewById(R.id.base_right_iv)
        rightIv?.apply {
            setImageResource(resId)
            visibility = View.VISIBLE
        }
    }

    open fun onClickRightIv() {}

    open fun onClickBack() {
        finish()
    }

    fun setRetryClickListener(listener: View.OnClickListener) {
        retryClickListener = listener
    }

    override fun toast(msg: String) {
        showToast(this, msg)
    }

    override fun showLoading() = showLoading(true)

    override fun showLoading(cancelable: Boolean) {
        // A finishing activity gets no dialog.
        if (isFinishing) return
        // While a dialog is showing, a further call keeps it, along with its first cancelable
        // setting.
        if (loadingDialog?.isShowing != true) {
            loadingDialog = LoadingDialog(this, cancelable).apply { show() }
        }
    }

    override fun hideLoading() {
        // Dropping the reference lets the next showLoading build a new dialog.
        loadingDialog?.dismiss()
        loadingDialog = null
    }

    override fun showContent() {
        statusLayout?.showContent()
    }

    override fun showContentLoading() {
        statusLayout?.showLoading()
    }

    override fun showEmpty() {
        statusLayout?.showEmpty()
    }

    override fun showError() {
        statusLayout?.showError()
    }

    override fun showNetworkUnavailable() {
        statusLayout?.showNetworkUnavailable()
    }

    override fun addDisposable(disposable: Disposable) {
        disposables.add(disposable)
    }
}
