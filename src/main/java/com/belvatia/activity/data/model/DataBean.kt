package com.belvatia.activity.data.model

/** An answer whose data is a plain payload bean: `{status, code, error, data}`. */
class DataBean<T>(val data: T?) : BaseBean()
