package com.belvatia.activity.data.model.common

import com.belvatia.activity.data.model.BaseBean

/** Answer of the add-task-coins call. */
class TaskCoinBean(var data: TaskCoinData?) : BaseBean()
