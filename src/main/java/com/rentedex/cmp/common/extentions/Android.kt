package com.rentedex.cmp.common.extentions

import android.content.res.Resources

/** dp to pixels on this screen. */
fun Int.dpToPx(): Int = (this * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
