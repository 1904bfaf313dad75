/*
 * Notified when a prepared source has played through to its end.
 */
package com.belvatia.exomedia.listener

interface CompletionListener {
    fun onCompletion()
}
