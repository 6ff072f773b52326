package cc.hk2026.glasswing.ui

import androidx.compose.runtime.MutableState

// 刷新期间把 refreshing 置为 true，刷新结束后复位。
suspend fun pageRefresh(refresh: suspend () -> Unit, refreshing: MutableState<Boolean>) {
                                // Set before the suspending call so the flag covers the whole
                                // refresh.
                                refreshing.value = true
                                // The reset is in finally, so a refresh that throws or is
                                // cancelled doesn't leave the indicator on.
                                try { refresh() } finally { refreshing.value = false }
                            }
