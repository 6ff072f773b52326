/*
 * Hosts the app's single Compose screen tree and ties it to one AppState view model, which every
 * composable here reads and changes directly. MainActivity creates that state and hands it to
 * Root. Root picks the theme, launches the VPN consent and notification permission requests, and
 * chooses between the signed-in tab layout and the auth screen. Above that content sit the overlay
 * host, a toast banner and the Dialogs layer, which shows at most one of several prompts in a
 * fixed priority order, plus an independent poster dialog. Callbacks change state fields such as
 * the tab or a dialog flag, and recomposition does the rest.
 */
package cc.hk2026.glasswing

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import cc.hk2026.glasswing.core.Release
import cc.hk2026.glasswing.ui.AppState
import cc.hk2026.glasswing.ui.Aurora
import cc.hk2026.glasswing.ui.AuthScreen
import cc.hk2026.glasswing.ui.DialogButton
import cc.hk2026.glasswing.ui.DialogText
import cc.hk2026.glasswing.ui.DialogTitle
import cc.hk2026.glasswing.ui.GlassDialog
import cc.hk2026.glasswing.ui.GlassTheme
import cc.hk2026.glasswing.ui.Ico
import cc.hk2026.glasswing.ui.InvitePromptDialog
import cc.hk2026.glasswing.ui.MeScreen
import cc.hk2026.glasswing.ui.Nava
import cc.hk2026.glasswing.ui.NavaHome
import cc.hk2026.glasswing.ui.NavaIcon
import cc.hk2026.glasswing.ui.NavaLines
import cc.hk2026.glasswing.ui.OverlayHost
import cc.hk2026.glasswing.ui.PlansScreen
import cc.hk2026.glasswing.ui.PosterDialog
import cc.hk2026.glasswing.ui.RedPacketDialog
import cc.hk2026.glasswing.ui.T
import cc.hk2026.glasswing.ui.Tab
import cc.hk2026.glasswing.ui.VpnState
import cc.hk2026.glasswing.ui.glass
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.haze

class MainActivity : ComponentActivity() {

    /**
     * Obtained through viewModels(), so the same AppState instance survives configuration changes
     * such as rotation while the activity is recreated.
     */
    private val state: AppState by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge drawing lets the aurora background run under the system bars; the content
        // adds statusBarsPadding and navigationBarsPadding itself where it must stay clear of
        // them.
        enableEdgeToEdge()
        setContent { Root(state) }
    }
}

@Composable
fun Root(s: AppState) {
    // appearance 1 forces dark and 2 forces light; any other value, such as 0, follows the system
    // setting.
    val dark = when (s.appearance) { 1 -> true; 2 -> false; else -> isSystemInDarkTheme() }
    // Remembered once so the haze modifier on the background and GlassTheme share the same
    // HazeState across recompositions.
    val hazeState = remember { HazeState() }

    // The consent result is reduced to a boolean: only RESULT_OK counts as granted, so a cancelled
    // dialog reports false to onVpnConsent.
    val vpnConsent = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { s.onVpnConsent(it.resultCode == Activity.RESULT_OK) }
    // The permission result is ignored; the request is made only so the system prompt appears.
    val notifLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // Keyed on needsVpnConsent, so the consent intent launches each time the state publishes a new
    // non-null intent; a null value launches nothing.
    LaunchedEffect(s.needsVpnConsent) { s.needsVpnConsent?.let { vpnConsent.launch(it) } }
    // Keyed on Unit, so it runs once when Root enters composition; POST_NOTIFICATIONS is a runtime
    // permission only from API 33, so older versions skip the request.
    LaunchedEffect(Unit) { if (Build.VERSION.SDK_INT >= 33) notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS) }
    // 回到前台时重新同步 VPN 状态。
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { s.syncVpnState() }
    val view = LocalView.current
    // Runs after every successful recomposition, so the bar icons follow theme changes; the
    // light-appearance flags mean a light bar with dark icons, hence they are set to the opposite
    // of dark.
    SideEffect {
        val w = (view.context as Activity).window
        WindowCompat.getInsetsController(w, view).apply {
            isAppearanceLightStatusBars = !dark; isAppearanceLightNavigationBars = !dark
        }
    }

    GlassTheme(dark, hazeState) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // The background's first argument follows the connection: 1 when connected, 0.6 while
            // connecting and 0 for every other VpnState.
            val metal = when (s.vpn) { VpnState.Connected -> 1f; VpnState.Connecting -> 0.6f; else -> 0f }
            // Marks the aurora as the haze source that the glass surfaces drawn above it can blur.
            Aurora(metal, Modifier.haze(hazeState))
            if (s.loggedIn) {
                // The tab content takes all height left after the tab bar through weight(1f),
                // which keeps the bar pinned at the bottom.
                Column(Modifier.fillMaxSize().statusBarsPadding(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // Content is keyed by the tab value with a crossfade; the lambda's tab
                    // parameter, not s.tab, is used inside so the outgoing screen keeps rendering
                    // its own tab during the transition.
                    AnimatedContent(targetState = s.tab, modifier = Modifier.weight(1f), label = "tab", transitionSpec = { fadeIn() togetherWith fadeOut() }) { tab ->
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                            when (tab) {
                                Tab.Home -> NavaHome(s); Tab.Nodes -> NavaLines(s); Tab.Plans -> PlansScreen(s); Tab.Me -> MeScreen(s)
                            }
                        }
                    }
                    NavaTabBar(s)
                }
            } else AuthScreen(s)
            // Drawn after the main content in the same Box, so the overlay host and the toast sit
            // on top of both the signed-in layout and the auth screen.
            OverlayHost(s)
            // The banner slides in from above by its own full height (-it) while fading in, and
            // reverses the same way on exit.
            AnimatedVisibility(visible = s.toast != null, modifier = Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(top = 6.dp), enter = slideInVertically { -it } + fadeIn(), exit = slideOutVertically { -it } + fadeOut()) {
                // While exiting, toast is already null, so the empty-string fallback keeps the
                // text non-null as the banner animates out.
                T(s.toast ?: "", size = 13, weight = FontWeight.SemiBold, modifier = Modifier.padding(horizontal = 24.dp).glass(RoundedCornerShape(16.dp)).padding(horizontal = 16.dp, vertical = 11.dp))
            }
        }
        // Placed outside the Box but inside GlassTheme, so the dialogs get the same colours and
        // haze state.
        Dialogs(s)
    }
}

@Composable
private fun NavaTabBar(s: AppState) {
    // List order fixes the left-to-right order of the tabs; each Triple is tab, icon and label.
    val items = listOf(
        Triple(Tab.Home, Ico.compass, "启航"),
        Triple(Tab.Nodes, Ico.routes, "航线"),
        Triple(Tab.Plans, Ico.ship, "舰级"),
        Triple(Tab.Me, Ico.captain, "舰长")
    )
    Column(
        Modifier
            .fillMaxWidth()
            .background(Nava.barBg)
            .drawBehind {
                // 顶部 1dp 描边线。
                drawLine(Nava.line, Offset(0f, 0f), Offset(size.width, 0f), strokeWidth = 1.dp.toPx())
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The 66dp height is set before navigationBarsPadding, so the bottom inset is taken out of
        // those 66dp rather than added to them.
        Row(
            Modifier
                .fillMaxWidth()
                .height(66.dp)
                .navigationBarsPadding(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            items.forEach { (tab, icon, label) ->
                val active = s.tab == tab
                // remember inside forEach is keyed by call position, which stays stable because
                // the list is fixed; indication = null turns off the press ripple.
                val interaction = remember { MutableInteractionSource() }
                // weight(1f) splits the row into four equal columns, and the whole column height
                // is the tap target.
                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clickable(interactionSource = interaction, indication = null) { s.tab = tab },
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    NavaIcon(icon, if (active) Nava.gold else Nava.ink3, 22.dp)
                    Spacer(Modifier.height(4.dp))
                    Text(label, color = if (active) Nava.gold else Nava.ink3, fontSize = 11.sp)
                }
            }
        }
    }
}

// 对话框层：公告、版本更新、红包、邀请与海报。
@Composable
private fun Dialogs(s: AppState) {
    val ctx = LocalContext.current
    val r = s.remote
    val rawRp = s.redPacket
    // A packet counts only while show is set and endsAt, in epoch seconds, is still ahead: at
    // 5,000,500 ms the cutoff is 5,000 s, so endsAt 5000 is hidden and 5001 shown. Expiry is
    // re-checked only on recomposition.
    val packet = rawRp?.takeIf { it.show && it.endsAt > System.currentTimeMillis() / 1000 }
    // When remote is null, both the notice and the update branches are skipped.
    val android: Release? = r?.android
    // Copies the packet's code, plan id and price into the state, closes the packet without
    // queuing the invite prompt, then switches to the Plans tab; with no packet only the close and
    // tab switch happen.
    fun redeem() { packet?.let { s.redPacketCode = it.code; s.redPacketPlanId = it.planId; s.redPacketPrice = it.price }; s.closeRedPacket(queueInvite = false); s.tab = Tab.Plans }

    when {
        // 公告弹窗。
        s.showPopup && r != null -> GlassDialog(onDismiss = { s.dismissPopup() }) {
            // A missing or blank title falls back to the default notice title.
            DialogTitle(r.popupTitle?.takeIf { it.isNotBlank() } ?: "公告")
            // Height is capped at 380dp with scrolling, so long notices keep the button in view.
            Column(Modifier.heightIn(max = 380.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { DialogText(r.popupContent ?: "") }
            DialogButton("我知道了", Modifier.fillMaxWidth().padding(top = 8.dp), primary = true, onClick = { s.dismissPopup() })
        }
        // 版本更新。
        s.showUpdate != null && android != null -> {
            // showUpdate is three-state: null hides the dialog, true means a forced update, false
            // an optional one.
            val forced = s.showUpdate == true
            // Only the optional dialog is passed infoOnly; the forced one still routes dismissal
            // to skipUpdate.
            GlassDialog(onDismiss = { s.skipUpdate() }, infoOnly = !forced) {
                DialogTitle(if (forced) "需要更新后才能继续使用" else "发现新版本 ${android.latest}")
                android.notes?.takeIf { it.isNotBlank() }?.let { DialogText(it) }
                Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // In forced mode the later button is omitted, leaving update as the only
                    // button.
                    if (!forced) DialogButton("稍后", Modifier.weight(1f), onClick = { s.skipUpdate() })
                    // After the link opens, an optional prompt closes by clearing showUpdate,
                    // while a forced one stays up; a null link opens nothing.
                    DialogButton("立即更新", Modifier.weight(1f), primary = true, onClick = {
                        // 64 位设备用主包，否则优先用兼容包。
                        val link = if (Build.SUPPORTED_64_BIT_ABIS.isNotEmpty()) android.url else (android.urlCompat ?: android.url)
                        link?.let { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
                        if (!forced) s.showUpdate = null
                    })
                }
            }
        }
        // 红包预告：按当前揭封状态展示。
        packet != null && s.redPacketTease -> RedPacketDialog(
            packet,
            s.redPacketUnsealed,
            onUnseal = { s.unsealRedPacket() },
            onRedeem = { redeem() },
            onDismiss = { s.closeRedPacket() }
        )
        // 红包已打开：直接以揭封状态展示。
        packet != null && s.redPacketOpen -> RedPacketDialog(
            packet,
            true,
            onUnseal = { s.unsealRedPacket() },
            onRedeem = { redeem() },
            onDismiss = { s.closeRedPacket() }
        )
        // 邀请提示。
        s.invitePrompt -> InvitePromptDialog(s)
    }

    // 海报弹窗。
    if (s.posterOpen) PosterDialog(s) { s.posterOpen = false }
}
