/*
 * Reloads the tickets list into the given state through ticketsPageLoad.
 */
package cc.hk2026.glasswing.ui

import androidx.compose.runtime.MutableState
import cc.hk2026.glasswing.core.Ticket

suspend fun reloadTicketsAt3(tickets: MutableState<List<Ticket>>) = ticketsPageLoad(tickets)
