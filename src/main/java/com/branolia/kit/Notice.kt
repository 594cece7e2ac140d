package com.branolia.kit

// A notification (message / missed call / channel post). Unread means it has no read time.
public data class Notice(
    val id: String,
    val kind: String,
    val title: String,
    val body: String,
    val href: String,
    val createdAt: Double,
    val readAt: Double?,
) {
    public val unread: Boolean get() = readAt == null
    /**
     * Known kinds map to fixed Russian labels; any other kind shows uppercased, e.g. "alert" gives
     * "ALERT".
     */
    public val label: String get() = when (kind) {
        "message" -> "СООБЩЕНИЕ"
        "missed-call" -> "ПРОПУЩЕННЫЙ"
        "channel-post" -> "ПУБЛИКАЦИЯ"
        else -> kind.uppercase()
    }
}
