package com.rentedex.cmp.common.extentions

import android.app.Dialog
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.support.v4.app.Fragment
import android.view.View
import android.widget.Toast
import com.rentedex.uc.AppContext

/**
 * Click listener that lets the first click through and drops the ones that follow within
 * [interval] ms. The handler is whichever of [listener], [onClick], [action] is given.
 */
fun View.throttleFirstClick(
    interval: Long = 500,
    listener: View.OnClickListener? = null,
    onClick: ((View) -> Unit)? = null,
    action: ((View) -> Unit)? = null
) {
    var last: Long? = null
    setOnClickListener { v ->
        val now = SystemClock.elapsedRealtime()
        if (last != null && now - last!! < interval) return@setOnClickListener
        last = now
        listener?.onClick(v)
        onClick?.invoke(v)
        action?.invoke(v)
    }
}

/** Java form: `AndroidUtil.throttleFirstClick(view, listener)`. */
fun throttleFirstClick(view: View, listener: View.OnClickListener) {
    view.throttleFirstClick(listener = listener)
}

fun toastShort(text: String?) {
    toast(text)
}

fun toast(resId: Int) {
    toast(AppContext.getInstance().getString(resId))
}

fun toast(text: CharSequence?) {
    if (text.isNullOrEmpty()) return
    Toast.makeText(AppContext.getInstance(), text, Toast.LENGTH_SHORT).show()
}

@JvmName("safetyDismissDialog")
fun Dialog.safetyDismiss() {
    safetyDismiss(this)
}

fun Dialog.safetyShow() {
    try {
        if (!isShowing) show()
    } catch (e: Exception) {
        // the activity is finishing
    }
}

/** Removes spaces, tabs and line breaks. */
fun replaceBlank(str: String): String {
    return str.replace("\\s".toRegex(), "")
}

@JvmName("replaceBlankOf")
fun String.replaceBlank(): String {
    return replaceBlank(this)
}

/** Runs [block] on the main thread after [delay] ms, while [fragment] is still added. */
fun delayThenRunOnUiThread(delay: Long, fragment: Fragment, block: () -> Unit) {
    Handler(Looper.getMainLooper()).postDelayed({
        if (fragment.isAdded) block()
    }, delay)
}

@JvmName("delayThenRunOnUiThreadOf")
fun Long.delayThenRunOnUiThread(fragment: Fragment, block: () -> Unit) {
    delayThenRunOnUiThread(this, fragment, block)
}
