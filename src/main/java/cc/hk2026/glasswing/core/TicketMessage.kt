package cc.hk2026.glasswing.core

/** One message inside a ticket. */
data class TicketMessage(
    val id: Int,
    val isMe: Boolean,   // "my message" vs a support reply
    val message: String,
    val createdAt: Long?,
)
