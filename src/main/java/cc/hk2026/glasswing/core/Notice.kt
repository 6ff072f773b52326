/*
 * Holds one notice's id, title, body content and optional creation timestamp.
 */
package cc.hk2026.glasswing.core

data class Notice(val id: Int, val title: String, val content: String, val createdAt: Long?)
