/*
 * Each ViewModel carries one LiveData of LoadingState, whose values name the loading, content,
 * empty, error and no-network states.
 */
package com.belvatia.activity.ui.base

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** A ViewModel whose loading state the screen follows once bound with bindViewModel. */
open class BaseViewModel : ViewModel() {
    val loadingState = MutableLiveData<LoadingState>()
}

enum class LoadingState {
    LOADING, LOADING_DONE, CONTENT_LOADING, CONTENT, EMPTY, ERROR, NETWORK_UNAVAILABLE
}
