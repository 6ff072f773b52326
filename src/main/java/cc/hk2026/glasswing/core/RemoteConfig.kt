/*
 * Turns a parsed server JSON object into an immutable RemoteConfig and fills in defaults for keys
 * that are missing or fail their checks. The companion's from reads the nested popup, maintenance,
 * update.android, checkin, guest and invite_prompt objects and maps each key to one field.
 */
package cc.hk2026.glasswing.core

import kotlinx.serialization.json.JsonObject

data class RemoteConfig(
    val customerServiceUrl: String?,
    val telegramUrl: String?,
    val privacyUrl: String?,
    val termsUrl: String?,
    val defaultRouteMode: String?,
    val latencyTestUrl: String?,
    val inviteShareText: String?,
    val popupEnabled: Boolean,
    val popupId: String,
    val popupTitle: String?,
    val popupContent: String?,
    val maintenanceEnabled: Boolean,
    val maintenanceMessage: String?,
    val android: Release?,
    /** 是否展示每日签到菜单（`config.checkin.enabled`）。 */
    val checkinEnabled: Boolean = false,
    /** 线路标签（`config.line_types`，去空白后的非空项）。 */
    val lineTypes: List<String> = emptyList(),
    /** 邀请落地页模板（`config.invite_url`），须含 `{code}` 占位符，否则为 null。 */
    val inviteUrl: String? = null,
    /** 访客免注册试用开关（`config.guest.enabled`；默认开）。 */
    val guestEnabled: Boolean = true,
    /** 访客登录域名（`config.guest.domain`）。 */
    val guestDomain: String = "guest.example",
    /** 首页「官网」入口目标（`config.website_url`，须以 http 开头）。 */
    val websiteUrl: String? = null,
    /** 暖提示模式（`config.invite_prompt.mode`，smart/daily/once/off）。 */
    val invitePromptMode: String = "smart",
) {
    companion object {
        /**
         * Keys that fail a check fall back to a default. For example, an invite_prompt mode of
         * "weekly" becomes "smart", and line_types [" a ", "", "b"] becomes ["a", "b"]. A
         * website_url starting with "ftp" becomes null.
         */
        fun from(o: JsonObject): RemoteConfig {
            // Popup and maintenance count as enabled only when their enabled value is exactly
            // true, so a missing object or key reads as false. A missing popup id becomes an empty
            // string rather than null.
            val popup = o.obj("popup")
            val maintenance = o.obj("maintenance")
            // Only the Android entry of `update` is read.
            val update = o.obj("update")
            // When update or its android entry is absent, the android field is null. When the
            // entry is present, a Release is always built, even if all of its fields are null.
            val androidUpdate = update?.obj("android")
            // The boolean defaults differ: a missing checkin flag gives false, but a missing guest
            // flag gives true. A blank guest domain falls back to "guest.example".
            return RemoteConfig(
                customerServiceUrl = o.str("customer_service_url"),
                telegramUrl = o.str("telegram_url"),
                privacyUrl = o.str("privacy_url"),
                termsUrl = o.str("terms_url"),
                defaultRouteMode = o.str("default_route_mode"),
                latencyTestUrl = o.str("latency_test_url"),
                inviteShareText = o.str("invite_share_text"),
                popupEnabled = popup != null && popup.bool("enabled") == true,
                popupId = popup?.str("id").orEmpty(),
                popupTitle = popup?.str("title"),
                popupContent = popup?.str("content"),
                maintenanceEnabled = maintenance != null && maintenance.bool("enabled") == true,
                maintenanceMessage = maintenance?.str("message"),
                android = androidUpdate?.let {
                    Release(
                        latest = it.str("latest"),
                        min = it.str("min"),
                        url = it.str("url"),
                        notes = it.str("notes"),
                        urlCompat = it.str("url_compat"),
                    )
                },
                // Feature switches; absent keys fall back to defaults.
                checkinEnabled = o.obj("checkin")?.bool("enabled") == true,
                lineTypes = o.arr("line_types")?.mapNotNull { it.str()?.trim()?.takeIf { s -> s.isNotEmpty() } }
                    ?: emptyList(),
                inviteUrl = o.str("invite_url")?.takeIf { "{code}" in it },
                guestEnabled = o.obj("guest")?.bool("enabled") ?: true,
                guestDomain = o.obj("guest")?.str("domain")?.takeIf { it.isNotBlank() }
                    ?: "guest.example",
                websiteUrl = o.str("website_url")?.takeIf { it.startsWith("http") },
                invitePromptMode = o.obj("invite_prompt")?.str("mode")
                    ?.takeIf { it in setOf("smart", "daily", "once", "off") }
                    ?: "smart",
            )
        }
    }
}
