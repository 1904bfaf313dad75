// Stand-in for SmartShow toast (com.coder.zzq.smartshow.toast): the toast that shows a message.
// The library isn't served here, so its names are taken from their use in the app.
package com.coder.zzq.smartshow.toast

interface IClassicToast {
    fun show(msg: CharSequence?)
}
