// Stand-in for SmartShow toast (com.coder.zzq.smartshow.toast), kept under the obfuscated names
// the app calls: `i` is the toast that shows a message.
package com.coder.zzq.smartshow.toast

interface i {
    fun a(msg: CharSequence?)
}
