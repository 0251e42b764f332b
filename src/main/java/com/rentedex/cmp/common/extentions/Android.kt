package com.rentedex.cmp.common.extentions

import android.content.res.Resources
import android.os.Handler
import android.os.Looper

/** dp to pixels on this screen. */
fun Int.dpToPx(): Int = (this * Resources.getSystem().displayMetrics.density + 0.5f).toInt()

/** A value kept encoded (AndroidDesUtil) in the preferences, decoded; "" when absent. */
fun getDecodedString(preferences: android.content.SharedPreferences, key: String): String {
    val value = preferences.getString(key, null) ?: return ""
    return try {
        com.rentedex.cmp.common.utils.safe.AndroidDesUtil.decode(value) ?: ""
    } catch (e: Exception) {
        ""
    }
}

/** Adds the view to the parent, taking it from its old parent first. */
fun safetyAddView(parent: android.view.ViewGroup, child: android.view.View) {
    safetyRemoveFromParent(child)
    parent.addView(child)
}

fun safetyRemoveFromParent(view: android.view.View) {
    (view.parent as? android.view.ViewGroup)?.removeView(view)
}

fun safetyDismiss(dialog: android.app.Dialog?) {
    try {
        if (dialog != null && dialog.isShowing) dialog.dismiss()
    } catch (e: Exception) {
        // the window is already gone with its activity
    }
}

fun toast(text: String?) {
    toast(text as CharSequence?)
}

/** Runs the block on the main thread (at once when called there). */
fun runOnUiThread(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) block() else Handler(Looper.getMainLooper()).post(block)
}
