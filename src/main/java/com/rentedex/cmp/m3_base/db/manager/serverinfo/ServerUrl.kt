package com.rentedex.cmp.m3_base.db.manager.serverinfo

/** A path given under the default context path ("/rentedex/x"), made relative to it ("/x"). */
fun removeRentedex(path: String?): String {
    val p = path ?: return ""
    return if (p.startsWith("/rentedex/")) p.substring("/rentedex".length) else p
}
