/*
 * Refreshes the ticket list state by delegating directly to ticketsPageLoad.
 */
package cc.hk2026.glasswing.ui

import androidx.compose.runtime.MutableState
import cc.hk2026.glasswing.core.Ticket

suspend fun reloadTicketsAt2(tickets: MutableState<List<Ticket>>) = ticketsPageLoad(tickets)
