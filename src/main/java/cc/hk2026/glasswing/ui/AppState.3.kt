package cc.hk2026.glasswing.ui

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cc.hk2026.glasswing.core.Api
import cc.hk2026.glasswing.core.RemoteConfig
import cc.hk2026.glasswing.core.RouteMode
import cc.hk2026.glasswing.core.bool
import cc.hk2026.glasswing.core.longAt
import cc.hk2026.glasswing.core.obj
import cc.hk2026.glasswing.core.objOrNull
import cc.hk2026.glasswing.core.objects
import cc.hk2026.glasswing.core.str
import cc.hk2026.glasswing.core.versionLess
import java.time.LocalDate
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

class AppState(app: Application) : AndroidViewModel(app) {
    /** 本地偏好：跳过的版本、已看公告、邀请频控等 */
    private val prefs = app.getSharedPreferences("hkao", Context.MODE_PRIVATE)

    //
    // 邀请好友
    //

    /** 邀请接口回包，弹气泡时展示。 */
    var inviteInfo by mutableStateOf<JsonObject?>(null)

    /** 邀请气泡是否显示。 */
    var invitePrompt by mutableStateOf(false)

    /** 全屏邀请海报是否打开。 */
    var posterOpen by mutableStateOf(false)

    suspend fun loadRemoteConfig() {
        val cfg = runCatching {
            RemoteConfig.from(Api.get("app/config") as JsonObject)
        }.getOrNull() ?: return
        remote = cfg
        // 远端下发默认路由模式：用户从没手选过才生效，本地选择永远赢
        if (!prefs.contains("routeMode") && cfg.defaultRouteMode == "global") routeMode = RouteMode.Global
        cfg.android?.let { a ->
            val remoteVer = a.latest ?: return@let
            // The installed version is fixed at 1.2.9, so nothing happens unless the remote latest
            // is newer.
            if (!versionLess("1.2.9", remoteVer)) return@let
            // 低于最低版本即强制更新
            val force = a.min?.let { versionLess("1.2.9", it) } ?: false
            // showUpdate stays null when there is no dialog, false for an optional update and true
            // for a forced one. A skipped version only hides the optional prompt, so a forced
            // update is shown even if that version was skipped.
            if (force || prefs.getString("skippedVersion", null) != remoteVer) showUpdate = force
        }
        if (cfg.popupEnabled && prefs.getString("seenPopup", null) != cfg.popupId) showPopup = true
    }

    fun dismissPopup() {
        prefs.edit().putString("seenPopup", remote?.popupId).apply(); showPopup = false
    }

    /** 邀请时机结算：按服务端 invitePromptMode 判断是否弹邀请气泡。频控只在真弹气泡时落。 */
    fun inviteMoment(kind: String) {
        val mode = remote?.invitePromptMode ?: return
        if (redPacketTease || redPacketOpen) {
            // 红包展示中让位：非付费节点记下，红包结束后再弹
            if (kind != "paid") inviteAfterRedPacket = true
            return
        }
        if (!loggedIn || mode == "off" || invitePrompt || posterOpen) return
        if (prefs.getBoolean("invite.off", false)) return // 不再提醒：永久静音，任何节点均不弹
        // 会话去重：同节点同天只给一次机会
        if (!inviteTried.add(kind + "@" + today())) return
        val shown = prefs.getInt("invite.count", 0)
        val canShow = when (mode) {
            "daily" -> kind == "start" && prefs.getString("invite.lastDay", null) != today() // 每天开 app 一次
            "once" -> kind == "start" && shown == 0 // 从未弹过时开 app 弹一次；之后不弹
            // 其余节点：最多 3 次、每节点一次；付费节点间隔 2 天，其余 7 天
            else -> kind != "start" && shown < 3 && prefs.getBoolean("invite.done.$kind", false) == false &&
                (System.currentTimeMillis() - prefs.getLong("invite.lastAt", 0)) >= (if (kind == "paid") 2 else 7) * 1000L * 60 * 60 * 24
        }
        if (!canShow) return
        viewModelScope.launch {
            // 代理账号或未开启见面礼时不弹
            val info = runCatching { Api.get("app/invite").objOrNull }.getOrNull() ?: return@launch
            val gift = info.obj("gift")
            if (gift?.bool("agent") == true || gift?.bool("enabled") != true) return@launch
            // The request runs asynchronously, so another layer may have opened in the meantime.
            // Check again before showing anything.
            if (invitePrompt || posterOpen || redPacketTease || redPacketOpen) return@launch // 拉取期间已有其他层弹出则不叠加
            if (kind == "start" && (showPopup || showUpdate != null)) return@launch // 开 app 时与更新/公告弹窗互斥
            // The frequency cap is written only here, when the bubble really shows. The count
            // builds on the shown value read before launch.
            prefs.edit().putInt("invite.count", shown + 1).putLong("invite.lastAt", System.currentTimeMillis())
                .putString("invite.lastDay", today()).putBoolean("invite.done.$kind", true).apply()
            inviteInfo = info; invitePrompt = true
        }
    }

    fun inviteLater() {
        invitePrompt = false
    }

    /** 不再提醒：永久静音全节点，仍可在「我的」手动生成海报。 */
    fun inviteNever() {
        prefs.edit().putBoolean("invite.off", true).apply(); invitePrompt = false
        show("好的，不再提醒。随时可在「我的 › 邀请好友」生成海报")
    }

    fun openPoster() {
        invitePrompt = false; posterOpen = true
    }

    /** 付费节点触发邀请时机。 */
    fun onPaid() {
        inviteMoment("paid")
    }

    /** smart 模式下每天查一次订单：近三天有已付款订单则按付费节点触发。 */
    private suspend fun checkPaidMoment() {
        if (remote?.invitePromptMode != "smart" || prefs.getBoolean("invite.done.paid", false) ||
            prefs.getBoolean("invite.off", false)
        ) return
        if (subscribe?.hasPlan != true || prefs.getString("invite.paidCheckDay", null) == today()) return
        // The day is marked before the request, so a failed fetch is not retried that day.
        prefs.edit().putString("invite.paidCheckDay", today()).apply()
        // 259200 seconds is 3 days, and created_at is compared in epoch seconds.
        val since = System.currentTimeMillis() / 1000 - 259200
        val paid = runCatching {
            Api.get("user/order/fetch").objects().any { order ->
                (order.str("status") == "3" || order.str("status") == "4") &&
                    (order.longAt("total_amount") ?: 0L) > 0L && (order.longAt("created_at") ?: 0L) >= since
            }
        }.getOrDefault(false)
        if (paid) onPaid()
    }

    /** 成功用过一次即记；新日才结算一次 */
    private fun trackUse() {
        val day = today()
        if (day == useDayMem) return
        useDayMem = day
        if (prefs.getString("invite.lastUseDay", null) == day) return
        val days = prefs.getInt("invite.useDays", 0) + 1
        prefs.edit().putString("invite.lastUseDay", day).putInt("invite.useDays", days).apply()
        // From day 3 on, each new day calls this, but the days flag limits the bubble to one.
        if (days >= 3) inviteMoment("days")
    }

    /** 邀请会话去重（进程级，冷启清零）：每节点同天只触发一次 */
    private val inviteTried = mutableSetOf<String>()
    private var useDayMem: String? = null

    /**
     * This is an ISO date in the device time zone, so day boundaries follow local midnight.
     */
    private fun today(): String = LocalDate.now().toString()

    fun skipUpdate() {
        prefs.edit().putString("skippedVersion", remote?.android?.latest).apply()
        showUpdate = null
    }
}
