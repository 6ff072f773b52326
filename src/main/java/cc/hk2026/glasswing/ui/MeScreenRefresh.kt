package cc.hk2026.glasswing.ui

// Failures of the check-in refresh are ignored.
internal suspend fun meScreenRefresh(state: AppState) {
    // The result is discarded, so callers cannot tell whether the refresh succeeded.
    runCatching { state.refreshCheckin() }
}
