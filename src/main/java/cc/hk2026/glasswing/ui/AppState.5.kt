package cc.hk2026.glasswing.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import cc.hk2026.glasswing.core.Api
import cc.hk2026.glasswing.core.CheckinState
import cc.hk2026.glasswing.core.Period
import cc.hk2026.glasswing.core.RedPacket
import cc.hk2026.glasswing.core.str
import kotlinx.serialization.json.JsonObject

class AppState(application: Application) : AndroidViewModel(application) {

    suspend fun refreshRedPacket() {
        if (!loggedIn) {
            redPacket = null
            redPacketTease = false
            redPacketOpen = false
            return
        }
        // Any request or parse failure becomes null, which is handled like no packet.
        redPacket = runCatching { RedPacket.from(Api.get("app/redpacket") as JsonObject) }.getOrNull()
        val packet = redPacket
        // endsAt is in epoch seconds, hence the division. A missing, hidden or expired packet
        // closes anything on screen.
        if (packet == null || !packet.show || packet.endsAt <= System.currentTimeMillis() / 1000) {
            if (redPacketTease || redPacketOpen) {
                closeRedPacket()
            }
            return
        }
        // redPacketDone is set by closeRedPacket, so once closed the tease is not raised again by
        // later refreshes.
        if (!redPacketDone && !redPacketOpen && !redPacketTease) {
            inviteAfterRedPacket = true
            redPacketUnsealed = false
            redPacketTease = true
        }
    }

    fun unsealRedPacket() {
        val packet = redPacket
        if (packet == null || !packet.show || packet.endsAt <= System.currentTimeMillis() / 1000) {
            closeRedPacket()
            return
        }
        redPacketUnsealed = true
    }

    fun closeRedPacket(queueInvite: Boolean = true) {
        // Read before the reset below clears the flag, so the invites fire only when this packet
        // was teased since the last close.
        val openedInvite = inviteAfterRedPacket
        redPacketOpen = false
        redPacketTease = false
        redPacketUnsealed = false
        redPacketDone = true
        inviteAfterRedPacket = false
        if (queueInvite && openedInvite) {
            inviteMoment("redpacket")
            inviteMoment("start")
        }
    }

    /**
     * The saved code applies only to the plan it was issued for, and only on yearly billing.
     */
    fun redPacketAppliesTo(planId: Int?, period: Period): Boolean =
        redPacketCode != null && planId != null && planId == redPacketPlanId && period == Period.Year

    fun redPacketValidNow(): Boolean {
        val packet = redPacket ?: return false
        return packet.show && packet.endsAt > System.currentTimeMillis() / 1000
    }

    fun clearRedPacketCode() {
        redPacketCode = null
        redPacketPlanId = null
        redPacketPrice = 0
    }

    /** Loads the route notice for logged-in users; a blank message clears it. */
    suspend fun refreshRouteNotice() {
        if (!loggedIn) { routeNotice = null; return }
        // A failed request or non-object reply returns early and keeps the current notice.
        val data = runCatching { Api.get("app/route") as? JsonObject }.getOrNull() ?: return
        val msg = str(data, "message")
        routeNotice = msg?.takeIf { it.isNotBlank() }
    }

    // 每日签到
    suspend fun refreshCheckin() {
        if (remote?.checkinEnabled != true || !loggedIn) { checkin = null; return }
        checkin = runCatching {
            CheckinState.from(Api.get("app/checkin", mapOf("device_id" to deviceId)) as JsonObject)
        }.getOrNull()
    }

    suspend fun doCheckin() {
        checkingIn = true
        try {
            checkin = CheckinState.from(Api.post("app/checkin", mapOf("device_id" to deviceId)) as JsonObject)
            show("签到成功，免费体验 ${checkin?.minutes ?: 60} 分钟")
            refreshAccount(); refreshNodes()                 // 免费时长到账
            if ((checkin?.daysUsed ?: 0) >= 3) inviteMoment("days")
        } catch (e: Exception) {
            show(e.message ?: "签到失败")
            refreshCheckin()                                  // 刷新状态
        } finally { checkingIn = false }
    }

}
