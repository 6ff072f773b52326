/*
 * Delegates entirely to ticketsPageLoad and adds no behaviour of its own.
 */
package cc.hk2026.glasswing.ui

import androidx.compose.runtime.MutableState
import cc.hk2026.glasswing.core.Ticket

suspend fun reloadTicketsAt6(tickets: MutableState<List<Ticket>>) = ticketsPageLoad(tickets)
