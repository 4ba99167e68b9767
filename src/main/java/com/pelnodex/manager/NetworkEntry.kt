package com.pelnodex.manager

class NetworkEntry(
    val type: Int,
    val dns: List<String>,
    val active: Boolean,
) {
    /**
     * Only type and active are written; both need no escaping.
     */
    fun toJsonString(): String {
        return "{\"type\":" + type.toString() + ",\"active\":" + active.toString() + "}"
    }
}
