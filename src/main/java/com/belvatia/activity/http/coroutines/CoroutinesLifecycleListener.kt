/*
 * Ties a coroutine Job to a lifecycle by watching its events.
 */
package com.belvatia.activity.http.coroutines

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.Job

/** Cancels the job when its lifecycle owner is destroyed. */
class CoroutinesLifecycleListener(private val job: Job) : LifecycleEventObserver {

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // Removing the observer first means the destroyed owner no longer holds this listener or
        // the job.
        if (event == Lifecycle.Event.ON_DESTROY) {
            source.lifecycle.removeObserver(this)
            job.cancel()
        }
    }
}
