/*
 * Shows a red-packet offer as a full-screen dialog with two states chosen by the caller's unsealed
 * flag: a sealed gift box the user taps to open, and an opened view with the price and a payment
 * countdown. RedPacketDialog owns the countdown state and the scrim that dismisses the dialog,
 * then hands the remaining seconds to RedPacketDialogBoxContent, which draws the card. The content
 * never flips unsealed itself; it only reports taps through onUnseal, onOpen and onClose, so the
 * caller must change unsealed to move between the states.
 */
package cc.hk2026.glasswing.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cc.hk2026.glasswing.core.RedPacket
import java.util.Locale
import kotlinx.coroutines.delay

/** 秒 → "mm:ss"，分钟不封顶。 */
fun mmss(left: Long): String = String.format(Locale.US, "%02d:%02d", left / 60, left % 60)

/** 红包弹窗：暗色遮罩上托起红包卡，点遮罩关闭；付款倒计时每秒走向 endsAt。 */
@Composable
fun RedPacketDialog(packet: RedPacket, unsealed: Boolean, onUnseal: () -> Unit, onRedeem: () -> Unit, onDismiss: () -> Unit) {
    // Treats endsAt as epoch seconds, because it is compared with milliseconds divided by 1000; a
    // deadline 90 seconds ahead gives 90, and a past deadline is clamped to 0.
    fun secondsLeft() = (packet.endsAt - System.currentTimeMillis() / 1000).coerceAtLeast(0)
    // Keyed on endsAt, so a packet with a new deadline starts from a freshly computed value
    // instead of the old remaining time.
    var left by remember(packet.endsAt) { mutableLongStateOf(secondsLeft()) }
    // Reads the wall clock again on every tick rather than subtracting one, so a late delay cannot
    // let the display drift; the loop exits once left reaches 0, and a new endsAt restarts it.
    LaunchedEffect(packet.endsAt) { while (left > 0) { delay(1000); left = secondsLeft() } }
    // Turning off the platform width lets the dialog content fill the window, so the dark scrim
    // covers the whole screen rather than only a narrow dialog strip.
    Dialog(onDismiss, DialogProperties(usePlatformDefaultWidth = false)) {
        // The constraints scope gives the card its maxHeight; taps on the scrim outside the card
        // dismiss without a ripple.
        BoxWithConstraints(
            Modifier.fillMaxSize().background(Color.Black.copy(alpha = .55f))
                .clickable(interactionSource = null, indication = null, onClick = onDismiss),
            contentAlignment = Alignment.Center,
        ) { RedPacketDialogBoxContent(unsealed, onDismiss, onUnseal, packet, onRedeem, left) }
    }
}

/**
 * The caller passes onDismiss as onClose and onRedeem as onOpen, because the argument order
 * differs from RedPacketDialog's own parameters.
 */
@Composable
private fun BoxWithConstraintsScope.RedPacketDialogBoxContent(
    unsealed: Boolean,
    onClose: () -> Unit,
    onUnseal: () -> Unit,
    packet: RedPacket,
    onOpen: () -> Unit,
    left: Long,
) {
    // Caps the card at 88% of the available height, but never below 280dp: 800dp gives 704dp,
    // while 300dp gives 264dp, which is raised to 280dp.
    val maxDialogHeight = (maxHeight * 0.88f).coerceAtLeast(280.dp)
    val noRippleInteraction = remember { MutableInteractionSource() }
    // Box stacks its children in order, so the close button declared after the Column is drawn
    // above the scrolling content and gets taps first.
    Box(
        modifier = Modifier
            .padding(horizontal = 26.dp)
            .fillMaxWidth()
            .heightIn(max = maxDialogHeight)
            .clip(RoundedCornerShape(26.dp))
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xFF9C1D2E), Color(0xFF82182A), Color(0xFF6E1220))
                )
            )
            .border(1.dp, Nava.flagshipLine, RoundedCornerShape(26.dp))
            // Consume taps on the card itself without a ripple
            .clickable(
                interactionSource = noRippleInteraction,
                indication = null
            ) {},
    ) {
        // Scrolling is needed because heightIn can make the card shorter than its content on small
        // screens; the vertical padding is 18dp when opened and 22dp when sealed.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(
                    horizontal = 20.dp,
                    vertical = if (unsealed) 18.dp else 22.dp
                ),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Sealed branch: every tap inside it unseals, except on the dismiss text below.
            if (!unsealed) {
                // Because the whole column is clickable, tapping the title, the box or the pill
                // all call onUnseal; the nested dismiss text handles its own taps with onClose.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onUnseal),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        "恭喜获得新人馈赠",
                        color = Color(0xFFFFE9C7),
                        fontWeight = FontWeight.Bold,
                        fontSize = 17.sp,
                        fontFamily = NotoSerifSC,
                        letterSpacing = 0.5.sp
                    )
                    Text(
                        "打开礼盒，领年卡新人优惠",
                        modifier = Modifier.padding(top = 6.dp),
                        color = Color(0xFFFFD9A8),
                        fontSize = 13.sp
                    )
                    // The transition lives only while the sealed branch is composed, so the
                    // animation stops once the box is opened.
                    val infinite = rememberInfiniteTransition(label = "gift")
                    // Runs 0 to 1 over 2600 ms and then back, so one full up-and-down cycle takes
                    // 5200 ms.
                    val gift by infinite.animateFloat(
                        0f, 1f,
                        infiniteRepeatable(tween(2600, easing = LinearEasing), RepeatMode.Reverse),
                        label = "b"
                    )
                    // Multiplying by -3 lifts the closed box by up to 3dp at the peak of the
                    // animation, which makes it bob gently.
                    GiftBox(
                        open = false,
                        modifier = Modifier
                            .padding(top = 8.dp)
                            .offset(y = (-3 * gift).dp)
                            .fillMaxWidth(0.84f)
                            .aspectRatio(1.1650486f)
                    )
                    // A 999dp corner radius is larger than half the 50dp height, so both ends
                    // become fully round; the pill has no click handler of its own and relies on
                    // the parent column.
                    Box(
                        modifier = Modifier
                            .padding(top = 16.dp)
                            .height(50.dp)
                            .widthIn(min = 168.dp)
                            .shadow(
                                10.dp,
                                RoundedCornerShape(999.dp),
                                ambientColor = Nava.flagshipShadow,
                                spotColor = Nava.flagshipShadow
                            )
                            .clip(RoundedCornerShape(999.dp))
                            .background(Brush.linearGradient(Nava.flagshipGradient))
                            .padding(horizontal = 30.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            "点击拆开",
                            color = Nava.flagshipInk,
                            fontWeight = FontWeight.ExtraBold,
                            fontSize = 17.sp,
                            letterSpacing = 4.sp,
                        )
                    }
                    // Dismiss link in the sealed state; it closes the dialog without unsealing.
                    Text(
                        "稍后再说",
                        modifier = Modifier
                            .padding(top = 13.dp)
                            .clickable(onClick = onClose),
                        color = Color(0xFFFFD9A8),
                        fontSize = 13.sp
                    )
                }
            } else {
                Text(
                    "礼盒已拆开 · 恭喜你",
                    color = Color(0xFFFFE9C7),
                    fontWeight = FontWeight.Bold,
                    fontSize = 15.sp,
                    fontFamily = NotoSerifSC,
                    letterSpacing = 0.5.sp
                )
                // Smaller than the closed box (66% of the width against 84%), which leaves room
                // for the offer panel below it.
                GiftBox(
                    open = true,
                    modifier = Modifier
                        .padding(top = 4.dp)
                        .fillMaxWidth(0.66f)
                        .aspectRatio(380f / 361f)
                )
                // This wrapper exists so the round badge can be aligned TopCenter on top of the
                // offer panel.
                Box(Modifier.fillMaxWidth().padding(top = 22.dp)) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(20.dp))
                            .background(
                                Brush.verticalGradient(
                                    listOf(Color(0xFF6E1220), Color(0xFF4A0A12))
                                )
                            )
                            .border(1.5.dp, Nava.flagship.copy(alpha = .75f), RoundedCornerShape(20.dp))
                            .padding(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Shows the price divided by 100; for an integer price of 19900 this
                        // renders ¥199.
                        Text(
                            "¥${packet.price / 100}", modifier = Modifier.padding(top = 8.dp),
                            maxLines = 1,
                            style = numStyle(44, Nava.flagship),
                        )
                        // The saving is taken from the difference before dividing: a listPrice of
                        // 39900 and a price of 19900 give 原价 ¥399 · 立减 ¥200.
                        Text(
                            "原价 ¥${packet.listPrice / 100} · 立减 ¥${(packet.listPrice - packet.price) / 100}",
                            modifier = Modifier.padding(top = 3.dp),
                            color = Color(0xFFFFD9A8),
                            fontSize = 12.sp,
                        )
                        Row(
                            modifier = Modifier
                                .padding(top = 12.dp)
                                .clip(RoundedCornerShape(999.dp))
                                .background(Color.Black.copy(alpha = .22f))
                                .padding(horizontal = 13.dp, vertical = 5.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text("付款倒计时", color = Color(0xFFFFD9A8), fontSize = 12.sp)
                            // left comes from the dialog's state, so this text recomposes on every
                            // one-second tick; 125 seconds shows 02:05.
                            Text(
                                " ${mmss(left)}",
                                modifier = Modifier.padding(start = 6.dp),
                                maxLines = 1,
                                style = numStyle(14, Color(0xFFFFE9C7))
                            )
                        }
                        // onOpen is the caller's onRedeem, and it is the only action in the opened
                        // state that goes beyond closing.
                        GoldButton(
                            "立即去开通", onClick = onOpen,
                            modifier = Modifier
                                .padding(top = 16.dp)
                                .height(52.dp),
                            fullWidth = true,
                        )
                    }
                    // Declared after the panel, so it is drawn over the panel's top edge; the 3dp
                    // border in the panel's top colour makes it look cut into the panel.
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .size(44.dp)
                            .clip(CircleShape)
                            .background(
                                Brush.radialGradient(
                                    listOf(Color(0xFFFFF2CE), Nava.flagship, Nava.flagshipDeep),
                                    center = Offset(15f, 11f),
                                    radius = 40f
                                )
                            )
                            .border(3.dp, Color(0xFF6E1220), CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            "礼",
                            color = Color(0xFF5A3406),
                            fontWeight = FontWeight.Bold,
                            fontSize = 20.sp,
                            fontFamily = NotoSerifSC
                        )
                    }
                }
                // Dismiss link for the opened state, matching the one in the sealed branch.
                Text(
                    "稍后再说",
                    modifier = Modifier
                        .padding(top = 13.dp)
                        .clickable(onClick = onClose),
                    color = Color(0xFFFFD9A8),
                    fontSize = 13.sp
                )
            }
        }
        // A separate interaction source from the card's, so the press state of the close button
        // stays apart from the card's tap-swallowing handler.
        val closeInteraction = remember { MutableInteractionSource() }
        // It sits outside the scrolling column, so it stays pinned to the card's top-right corner
        // while the content scrolls; it closes the dialog in both states.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 8.dp, end = 8.dp)
                .size(30.dp)
                .clip(CircleShape)
                .background(Color.White.copy(alpha = .1f))
                .border(1.dp, Nava.flagshipLine, CircleShape)
                .clickable(
                    interactionSource = closeInteraction,
                    indication = null,
                    onClick = onClose
                ),
            contentAlignment = Alignment.Center,
        ) {
            Text("✕", color = Color(0xFFFFE9C7), fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}
