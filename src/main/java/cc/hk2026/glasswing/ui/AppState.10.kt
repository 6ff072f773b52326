package cc.hk2026.glasswing.ui

import android.app.Application
import android.net.TrafficStats
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cc.hk2026.glasswing.core.Api
import cc.hk2026.glasswing.core.Node
import kotlin.math.max
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AppState(app: Application) : AndroidViewModel(app) {
    private var connectWhenBack = false
    private var rescueJob: Job? = null
    private var toastJob: Job? = null
    private val nodes: SnapshotStateList<Node> = mutableStateListOf()

    val isGuest: Boolean get() = user?.email?.lowercase()?.endsWith("@${remote?.guestDomain ?: "guest.example"}") == true

    suspend fun sendCode(email: String): Boolean {
        return try {
            Api.post("passport/comm/sendEmailVerify", mapOf("email" to email))
            show("验证码已发送"); true
        } catch (e: Exception) { show(e.message ?: "发送失败"); false }
    }

    fun logout() {
        disconnect(); saveToken(null); clearCache()
        user = null; subscribe = null; nodes.clear(); plans = emptyList(); notices = emptyList()
        tab = Tab.Home; invitePrompt = false; posterOpen = false; inviteInfo = null
        relayDown = false; connectWhenBack = false; rescueJob?.cancel()
        redPacket = null; redPacketTease = false; redPacketOpen = false; redPacketUnsealed = false; redPacketDone = false
        inviteAfterRedPacket = false; redPacketCode = null; redPacketPlanId = null; redPacketPrice = 0
    }

    suspend fun deleteAccount() {
        // The local session is cleared only after the server call succeeds.
        try { Api.post("app/account/delete"); logout(); show("账号已删除") }
        catch (e: Exception) { show(e.message ?: "删除失败") }
    }

    fun getCurrentSessionId(): Int? {
        val token = Api.token ?: return null
        // "Bearer 12|abc" yields 12, and a non-numeric prefix yields null.
        val tokenValue = token.removePrefix("Bearer ")
        val dotIndex = tokenValue.substringBefore("|")
        return dotIndex.toIntOrNull()
    }

    private fun handle(e: Exception) {
        // An expired session while logged in clears the token and shows only the re-login message.
        if (e is Api.ApiError && e.unauthorized && loggedIn) { saveToken(null); show("登录已过期，请重新登录"); return }
        show(e.message ?: "出错了")
    }

    fun show(msg: String) {
        toast = msg
        // Cancelling the previous timer gives each new message its full 2400 ms.
        toastJob?.cancel()
        toastJob = viewModelScope.launch { delay(2400); toast = null }
    }

    private suspend fun statsLoop() {
        val uid = android.os.Process.myUid()
        var last: Triple<Long, Long, Long>? = null   // down, up, time
        while (true) {
            delay(1000)
            if (vpn != VpnState.Connected) {
                // Speeds and the 32-sample histories reset once per disconnect, not every tick.
                if (last != null) {
                    downSpeed = 0.0; upSpeed = 0.0
                    downHistory = List(32) { 0.0 }; upHistory = List(32) { 0.0 }
                    last = null
                }
                continue
            }
            val down = TrafficStats.getUidRxBytes(uid)
            val up = TrafficStats.getUidTxBytes(uid)
            val now = System.currentTimeMillis()
            val prev = last
            // The first sample after connecting only sets the baseline, so speed stays unchanged
            // until the next tick.
            if (prev != null) {
                // The 0.2 s floor keeps a near-zero interval from dividing by zero or inflating
                // speeds; for example, 5000 bytes over 1.0 s gives 5000 B/s.
                val dt = max((now - prev.third) / 1000.0, 0.2)
                // Negative deltas, such as after a counter reset, are clamped to zero speed.
                downSpeed = max(0L, down - prev.first) / dt
                upSpeed = max(0L, up - prev.second) / dt
                downHistory = (downHistory + downSpeed).takeLast(32)
                upHistory = (upHistory + upSpeed).takeLast(32)
            }
            last = Triple(down, up, now)
            trackUse()
            val c = connectedSince
            if (c != null && now - c >= 5 * 60_000) inviteMoment("first")
        }
    }
}
