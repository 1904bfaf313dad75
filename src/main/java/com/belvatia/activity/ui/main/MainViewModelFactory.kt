/*
 * Builds MainViewModel with the MainActivity as its lifecycle owner, whatever class is asked for.
 */
package com.belvatia.activity.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class MainViewModelFactory(private val activity: MainActivity) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = MainViewModel(activity) as T
}
