/*
 * The account page reads AppState fields such as remote, checkin, subscribe and user, and turns
 * each into glass cards. Taps go back into AppState: setting overlay opens a full-screen page, and
 * the code also launches check-in, toggles auto-connect, and handles logout. The local deleting
 * flag is the only state the screen owns, and it opens the account-deletion dialog drawn after the
 * page.
 */
package cc.hk2026.glasswing.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cc.hk2026.glasswing.BuildConfig
import cc.hk2026.glasswing.core.Fmt
import kotlinx.coroutines.launch

// 「舰长」页：账户卡、签到、各浮层入口、设置、链接、退出与注销、版本号。
@Composable
fun MeScreen(s: AppState) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Set by the 删除账户 row and cleared when the dialog is dismissed.
    var deleting by remember { mutableStateOf(false) }
    val r = s.remote
    // A pull refresh runs s.refreshAccount() and then meScreenRefresh(s), in that order.
    Page(refresh = { s.refreshAccount(); meScreenRefresh(s) }) {
        Header("舰长", "账户、设置与帮助")
        if (s.offline) OfflineBanner()
        AccountCard(s)
        // The card appears only when remote exists and checkinEnabled is exactly true.
        if (r?.checkinEnabled == true) GlassCard {
            val cin = s.checkin
            // A null checkin yields an empty value, which Item hides. The click launches doCheckin
            // only when canCheckin is true and no check-in is running. Otherwise it shows reason
            // if there is one, and does nothing when checkin is null.
            Item("每日签到", when {
                cin == null -> ""
                cin.canCheckin -> "签到领 ${cin.minutes} 分钟 · ${cin.daysUsed}/${cin.maxDays}"
                else -> cin.reason ?: "今天已签到"
            }, onClick = {
                if (cin?.canCheckin == true && !s.checkingIn) scope.launch { s.doCheckin() } else cin?.reason?.let { s.show(it) }
            })
        }
        // One row for each Overlay entry, in declaration order. Assigning s.overlay is what makes
        // OverlayHost show that page.
        GlassCard { Overlay.entries.forEach { o -> Item(o.title, "", onClick = { s.overlay = o }) } }
        GlassCard {
            Row(Modifier.fillMaxWidth().press { s.cycleAppearance() }.padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                T("外观", 15, ink = true, modifier = Modifier.weight(1f))
                AppearanceOption(s)
            }
            // The row press toggles by negating autoConnect, and the Switch passes its new value.
            // Both go through setAuto.
            Row(Modifier.fillMaxWidth().press { s.setAuto(!s.autoConnect) }, verticalAlignment = Alignment.CenterVertically) {
                T("启动时自动连接", 15, ink = true, modifier = Modifier.weight(1f))
                Switch(s.autoConnect, { s.setAuto(it) })
            }
        }
        // Links whose URL is null or blank are dropped, and the card below is omitted when none
        // remain.
        val links = listOf(
            "在线客服" to r?.customerServiceUrl, "Telegram 频道" to r?.telegramUrl, "官网" to r?.websiteUrl,
            "隐私政策" to r?.privacyUrl, "服务条款" to r?.termsUrl,
        ).filter { !it.second.isNullOrBlank() }
        if (links.isNotEmpty()) GlassCard {
            // Each URL is parsed and opened with ACTION_VIEW.
            links.forEach { (title, url) -> Item(title, "", onClick = { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }) }
        }
        GlassCard {
            Item("退出登录", "", onClick = { s.logout() })
            Item("删除账户", "", onClick = { deleting = true })
        }
        T("版本 ${BuildConfig.VERSION_NAME}", 12, color = C.ink3, modifier = Modifier.align(Alignment.CenterHorizontally))
    }
    // The dialog is composed after Page, so it is drawn above it. Dismissing it only clears the
    // flag.
    if (deleting) GlassDialog({ deleting = false }) { DeleteAccountPage(s) }
}

// 账户卡：邮箱、套餐与到期、已用流量、余额。
@Composable
private fun AccountCard(s: AppState) {
    val sub = s.subscribe
    GlassCard {
        T(s.user?.email ?: "—", 17, FontWeight.SemiBold, ink = true)
        // A null result is shown as 长期有效 (no end date).
        val days = Fmt.daysLeft(sub?.expiredAt)
        T(when {
            // The != true check also covers a null subscribe. After this branch, sub is known to
            // be non-null.
            sub?.hasPlan != true -> "未开通套餐"
            days == null -> "${sub.planName ?: "套餐"} · 长期有效"
            else -> "${sub.planName ?: "套餐"} · 剩 $days 天 · ${dateText(sub.expiredAt)} 到期"
        }, 13)
        // The usage row appears only with a subscription, and an unlimited plan shows 不限 as the
        // cap.
        if (sub != null) Row {
            T("已用流量", 13, color = C.ink3, modifier = Modifier.weight(1f))
            T("${bytesText(sub.used)} / ${if (sub.unlimited) "不限" else bytesText(sub.transferEnable)}", 13, ink = true)
        }
        Row {
            T("余额", 13, color = C.ink3, modifier = Modifier.weight(1f))
            // A missing user or balance is formatted as 0.
            T(Fmt.money(s.user?.balance ?: 0, s.currency), 13, ink = true)
        }
    }
}
