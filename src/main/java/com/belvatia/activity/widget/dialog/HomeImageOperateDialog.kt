/*
 * Takes the banner before show. onCreate then builds the borderless layout, loads the banner image
 * and wires the close and image taps.
 */
package com.belvatia.activity.widget.dialog

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window
import com.belvatia.activity.data.model.common.BannerImagesBean
import com.belvatia.activity.image.XXBImageLoader
import com.belvatia.activity.ui.base.BaseActivity
import com.belvatia.activity.utils.JumpUtils
import com.belvatia.xxb.english.R
import kotlinx.android.synthetic.main.dialog_home_image_operate.*

/**
 * The operations popup: one banner image; tapping it follows the banner's link, the close button
 * dismisses.
 */
class HomeImageOperateDialog(private val activity: BaseActivity) : Dialog(activity) {

    // Renames the property's setter on the JVM, since that setter would otherwise clash with the
    // explicit setBanner below.
    @set:JvmName("updateBanner")
    var banner: BannerImagesBean.Banner? = null

    fun setBanner(banner: BannerImagesBean.Banner) {
        this.banner = banner
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_home_image_operate)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        home_operate_close_iv.setOnClickListener { dismiss() }
        home_operate_iv.setOnClickListener {
            // Without a banner, a tap only dismisses the dialog.
            banner?.let { JumpUtils.jump(activity, it) }
            dismiss()
        }
        // Reads the banner when the dialog is first created, so a banner set after that does not
        // change the shown image.
        XXBImageLoader.getInstance().load(context, banner?.image?.url, home_operate_iv, R.mipmap.ic_main_banner_holder)
    }
}
