/*
 * Refreshes nodes, then the route notice, strictly one after the other.
 */
package cc.hk2026.glasswing.ui

suspend fun AppState.refreshAll() { refreshNodes(); refreshRouteNotice() }
