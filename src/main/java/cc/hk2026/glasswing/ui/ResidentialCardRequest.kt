/*
 * Keeps busy set while startResidential runs, and closes open only when it returns true.
 */
package cc.hk2026.glasswing.ui

import androidx.compose.runtime.MutableState

/** 住宅 IP 申请：期间置忙，成功后关闭弹窗。 */
suspend fun residentialCardRequest(
  state: AppState,
  code: String,
  busy: MutableState<Boolean>,
  open: MutableState<Boolean>,
) {
  busy.value = true
  if (state.startResidential(code)) open.value = false
  busy.value = false
}
