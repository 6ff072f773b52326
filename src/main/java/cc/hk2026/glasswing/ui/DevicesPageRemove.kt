/*
 * Signs out one active session through the API. On success it shows a notice and reloads the list;
 * on failure it shows only the error.
 */
package cc.hk2026.glasswing.ui

import androidx.compose.runtime.MutableState
import cc.hk2026.glasswing.core.Api
import cc.hk2026.glasswing.core.Session

internal suspend fun devicesPageRemove(session: Session, state: AppState, list: MutableState<List<Session>>) {
    val result = runCatching { Api.post("user/removeActiveSession", mapOf("session_id" to session.id)) }
    if (result.isSuccess) {
        state.show("已下线该设备")
        // Reloads so the removed session drops out of the list.
        devicesPageLoad(list)
    }
    result.exceptionOrNull()?.let { state.show(it.message ?: "操作失败") }
}
