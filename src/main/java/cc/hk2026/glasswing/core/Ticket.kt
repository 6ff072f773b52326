package cc.hk2026.glasswing.core

/** 工单。 */
data class Ticket(
    val id: Int,
    val subject: String,
    val status: Int,
    val replied: Boolean,
    val updatedAt: Long?,
    val messages: List<TicketMessage>,
)
