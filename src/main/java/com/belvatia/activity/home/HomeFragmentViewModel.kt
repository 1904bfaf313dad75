/*
 * Fetches home activity banners through a coroutine bound to owner's lifecycle and publishes only
 * the first banner to bannerLiveData. A failed fetch publishes null instead.
 */
package com.belvatia.activity.home

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData

import com.belvatia.activity.createMainScope
import com.belvatia.activity.data.model.common.BannerImagesBean
import com.belvatia.activity.http.repository.CommonRepository
import com.belvatia.activity.ui.base.BaseViewModel

import kotlinx.coroutines.launch

class HomeFragmentViewModel(var owner: LifecycleOwner) : BaseViewModel() {

    val bannerLiveData = MutableLiveData<BannerImagesBean.Banner>()

    /**
     * 获取首页活动弹窗
     */
    fun loadHomeOneMinDialog() {
        val group = 21
        val weight = 1
        createMainScope(owner).launch {
            val result = CommonRepository.instance.fetchBanner(group, weight)
            if (result.isSuccess) {
                result.value?.apply {
                    data.banners.firstOrNull()?.let {
                        // postValue is used rather than setValue, so this is valid from any
                        // thread. An empty banner list posts nothing and leaves the previous value
                        // in place.
                        bannerLiveData.postValue(it)
                    }
                }
            }
            // Any exception posts null, which the fragment's observer skips.
            if (result.exception != null) {
                bannerLiveData.postValue(null)
            }
        }
    }

}
