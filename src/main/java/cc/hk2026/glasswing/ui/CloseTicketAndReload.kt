/*
 * Keeps the given ticket state in step after a close attempt.
 */
package cc.hk2026.glasswing.ui

import androidx.compose.runtime.MutableState
import cc.hk2026.glasswing.core.Api
import cc.hk2026.glasswing.core.Ticket

/**
 * 关闭工单（失败时忽略），然后重新加载该工单
 */
suspend fun closeTicketAndReload(id: Int, ticket: MutableState<Ticket?>) {
    // Any exception from the close post is discarded, so the reload below still runs.
    runCatching { Api.post("user/ticket/close", mapOf("id" to id)) }
    ticketThreadLoad(id, ticket)
}
