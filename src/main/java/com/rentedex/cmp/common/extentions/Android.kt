package com.rentedex.cmp.common.extentions

import android.content.res.Resources
import android.os.Handler
import android.os.Looper

/** dp to pixels on this screen. */
fun Int.dpToPx(): Int = (this * Resources.getSystem().displayMetrics.density + 0.5f).toInt()

/** Runs the block on the main thread (at once when called there). */
fun runOnUiThread(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) block() else Handler(Looper.getMainLooper()).post(block)
}
