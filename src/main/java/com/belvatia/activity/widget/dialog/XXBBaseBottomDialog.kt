/*
 * A DialogFragment whose window onStart makes borderless, transparent, full width and anchored to
 * the bottom. Subclasses supply the layout id and bind their views once the layout is inflated.
 */
package com.belvatia.activity.widget.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/** A dialog sheet along the bottom of the screen: the subclass gives its layout and binds it in initView. */
abstract class XXBBaseBottomDialog : DialogFragment() {

    abstract fun getLayoutId(): Int

    abstract fun initView(view: View, savedInstanceState: Bundle?)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Removes the title bar before the content view is set.
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return inflater.inflate(getLayoutId(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(view, savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        // Applied on every start, so the window keeps the bottom-sheet look each time the sheet is
        // shown.
        dialog?.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setGravity(Gravity.BOTTOM)
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }

    fun show(activity: FragmentActivity) {
        // Skips a finishing activity and a sheet that is already added, so a double tap does not
        // add it twice; the tag is the subclass's simple name.
        if (activity.isFinishing || isAdded) return
        show(activity.supportFragmentManager, javaClass.simpleName)
    }

    fun show(fragment: Fragment) {
        // Nothing happens if the fragment has no activity.
        fragment.activity?.let { show(it) }
    }

    fun showDialog(activity: FragmentActivity) = show(activity)
}
