/*
 * Receives player errors; its Boolean answer is passed back to the player.
 */
package com.belvatia.exomedia.listener

interface ErrorListener {
    /** Returns true when the error was handled. */
    fun onError(e: Exception): Boolean
}
