package com.belvatia.activity.pay

/** The result an Alipay sign or pay flow returned; "10000" is success. */
data class AliPayNotify(val resultCode: String?)
