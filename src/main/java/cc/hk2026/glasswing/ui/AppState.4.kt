package cc.hk2026.glasswing.ui

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cc.hk2026.glasswing.core.Api
import cc.hk2026.glasswing.core.Notice
import cc.hk2026.glasswing.core.objects
import cc.hk2026.glasswing.core.str
import kotlinx.coroutines.async

class AppState(application: Application) : AndroidViewModel(application) {

    // 并行刷新各项数据，之后依次刷新签到、红包与节点，各步失败都会被忽略。
    suspend fun refreshAll() {
        // viewModelScope uses a SupervisorJob, so one failed task does not cancel the others. Each
        // await rethrows its error, and runCatching discards it.
        listOf(
            viewModelScope.async { refreshAccount() },
            viewModelScope.async { refreshPlans() },
            viewModelScope.async {
                // Any fetch or parse failure replaces the notices with an empty list instead of
                // keeping the previous ones.
                notices = runCatching {
                    objects(Api.get("user/notice/fetch")).map {
                        // A missing or non-numeric id becomes 0, and a missing or non-numeric
                        // created_at stays null.
                        Notice(it.str("id")?.toIntOrNull() ?: 0, it.str("title").orEmpty(), it.str("content").orEmpty(), it.str("created_at")?.toLongOrNull())
                    }
                }.getOrElse { emptyList() }
            },
            viewModelScope.async {
                // Skipped when logged out. The response is discarded.
                if (loggedIn) runCatching {
                    Api.post("app/device", mapOf("device_id" to deviceId, "device_name" to deviceName, "platform" to "android", "os" to "Android ${Build.VERSION.RELEASE}", "app_version" to "1.2.9"))
                }
            },
            viewModelScope.async { refreshCatalog() },
            viewModelScope.async { refreshResidential() },
            viewModelScope.async { refreshRouteNotice() },
        ).forEach { runCatching { it.await() } }
        runCatching { refreshCheckin() }
        runCatching { refreshRedPacket() }
        runCatching { refreshNodes() }
        if (!redPacketTease && !redPacketOpen) {
            inviteMoment("start")
        } else {
            setInviteAfterRedPacket(true) // 红包时刻之后再邀请
        }
        checkPaidMoment()
    }
}
