package com.belvatia.activity.event.notify

/** Data the user owns changed on the server (e.g. after a payment), so the user info is reloaded. */
class DataNotify
