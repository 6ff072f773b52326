package cc.hk2026.glasswing.core

/** 会话条目。 */
data class Session(
    val id: Int,
    val lastUsedAt: String?,
    /** 设备名。 */
    val name: String? = null,
    val os: String? = null,
    val appVersion: String? = null,
    /** 是否正登录的这台设备。 */
    val current: Boolean = false,
)
