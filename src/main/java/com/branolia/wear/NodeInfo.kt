package com.branolia.wear

/**
 * A node the watch knows of, whether it is online, and the state it last reported.
 */
data class NodeInfo(val id: String, val name: String, val online: Boolean, val state: String? = null) {
    /**
     * True only when the node is offline and its last reported state is "asleep".
     */
    val asleep: Boolean get() = !online && state == "asleep"
}
