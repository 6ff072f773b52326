package cc.hk2026.glasswing.core

/** Server-side update config (`config.update.android`). */
data class Release(
    val latest: String?,
    val min: String?,
    /** 下载地址。 */
    val url: String?,
    val notes: String?,
    val urlCompat: String? = null,
)
