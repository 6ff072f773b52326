package cc.hk2026.glasswing.ui

import androidx.compose.runtime.MutableState

// 刷新期间把 refreshing 置为 true，刷新结束后复位。
suspend fun pageRefresh(refresh: suspend () -> Unit, refreshing: MutableState<Boolean>) {
                                // Set before the suspending call so the flag covers the whole
                                // refresh.
                                refreshing.value = true
                                refresh()
                                refreshing.value = false
                            }
