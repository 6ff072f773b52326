/*
 * Three connection phases: Disconnected, Connecting, Connected.
 */
package cc.hk2026.glasswing.ui

enum class VpnState { Disconnected, Connecting, Connected }
