package com.belvatia.activity.event.bus

/** The signed-in user's profile changed (AppLike.updateUser posts it). */
class UserInfoChangedEvent
