package com.belvatia.activity.event.notify

/** The sign-in state changed: type 1 is a login, 2 a logout or account switch. */
data class LoginNotify(val type: Int)
