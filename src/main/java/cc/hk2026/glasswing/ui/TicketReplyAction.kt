/*
 * Shows a reply box under a ticket thread: a multi-line field beside a send button. Sending posts
 * the ticket id and the current text to user/ticket/reply. A failure shows the error message and
 * keeps the typed text. The reply text is saveable state local to this box, while the ticket
 * itself is held in the caller's shared MutableState.
 */
package cc.hk2026.glasswing.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cc.hk2026.glasswing.core.Api
import cc.hk2026.glasswing.core.Ticket
import kotlinx.coroutines.launch

@Composable
fun TicketReplyBox(s: AppState, id: Int, ticket: MutableState<Ticket?>) {
    var reply by rememberSaveable { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(8.dp), content = {
        Field(reply, { reply = it }, ticket.value?.status != 0, list = true, placeholder = "回复客服", modifier = Modifier.weight(1f))
        PrimaryButton("发送", {
            scope.launch {
                runCatching { Api.post("user/ticket/reply", mapOf("id" to id, "message" to reply)) }
                    // Clear the input and reload the thread after a successful reply
                    .onSuccess { reply = ""; ticketThreadLoad(id, ticket) }
                    .onFailure { s.show(it.message ?: "发送失败") }
            }
        })
    })
}
