/*
 * A factory that hands the home screen's ViewModel its LifecycleOwner, which the default factory
 * cannot pass.
 */
package com.belvatia.activity.home

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class HomeFragmentViewModelFactory(private val owner: LifecycleOwner) : ViewModelProvider.Factory {

    /**
     * modelClass is ignored and a HomeFragmentViewModel is always returned. Asking for any other
     * class fails with ClassCastException where the result is used.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = HomeFragmentViewModel(owner) as T
}
