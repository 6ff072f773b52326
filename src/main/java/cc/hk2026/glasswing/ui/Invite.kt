/*
 * Shows the invite pitch and the personal share-poster dialog. InvitePromptDialog words its pitch
 * from the cached invite info in AppState and hands every choice back to AppState. PosterDialog
 * fetches invite data once when it opens, falling back to that cache, and draws the poster bitmap
 * off the main thread. Saving and sharing act on that bitmap only once it exists.
 */
package cc.hk2026.glasswing.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import cc.hk2026.glasswing.core.Api
import cc.hk2026.glasswing.core.bool
import cc.hk2026.glasswing.core.int
import cc.hk2026.glasswing.core.obj
import cc.hk2026.glasswing.core.objOrNull
import cc.hk2026.glasswing.core.str
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 邀请朋友：推荐弹窗与专属分享海报。

@Composable
fun InvitePromptDialog(s: AppState) {
    // With no gift object, all three day counts become 0, so the generic pitch is shown.
    val g = s.inviteInfo?.obj("gift")
    val inviteeDays = g?.int("invitee_days") ?: 0
    val inviterDays = g?.int("inviter_days") ?: 0
    val bonus = g?.int("paid_bonus_days") ?: 0
    // Dismissing the dialog counts as "later", the same as the left button.
    GlassDialog({ s.inviteLater() }) {
        DialogTitle("觉得好用？推荐给朋友")
        // Reward wording needs enabled true and invitee days above 0. The paid clause is added
        // only when bonus is above 0. For example, 7/3/0 ends with "你得 3 天会员。".
        val body = if (g?.bool("enabled") == true && inviteeDays > 0) {
            "把你的专属分享海报发给朋友：朋友扫码注册并登录 App 后，朋友得 $inviteeDays 天、你得 $inviterDays 天会员" +
                if (bonus > 0) "；朋友第一次付费，你再得 $bonus 天。" else "。"
        } else {
            "把你的专属分享海报发给朋友，一起用云舰加速器。"
        }
        DialogText(body)
        DialogButton("生成分享海报", primary = true, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
            s.openPoster()
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            DialogButton("以后再说", Modifier.weight(1f)) { s.inviteLater() }
            DialogButton("不再提醒", Modifier.weight(1f)) { s.inviteNever() }
        }
    }
}

@Composable
fun PosterDialog(s: AppState, onDismiss: () -> Unit) {
    val context = LocalContext.current
    var bmp by remember { mutableStateOf<Bitmap?>(null) }
    var link by remember { mutableStateOf("") }
    var loadFailed by remember { mutableStateOf(false) }
    var saved by remember { mutableStateOf(false) }

    // The Unit key runs this once each time the dialog enters composition. State held in remember
    // starts over when the dialog is reopened.
    LaunchedEffect(Unit) {
        // 接口取不到时用已缓存的邀请信息兜底。
        val info = runCatching { Api.get("app/invite").objOrNull }.getOrNull() ?: s.inviteInfo
        val code = info?.str("code")
        val l = info?.str("link")
        // 邀请码或链接缺一个就不生成海报。
        if (info == null || code.isNullOrBlank() || l.isNullOrBlank()) { loadFailed = true; return@LaunchedEffect }
        val g = info.obj("gift")
        // The poster gets 0 invitee days when gift is missing or not enabled. Inviter days are not
        // passed to it.
        val inviteeDays = if (g != null && g.bool("enabled") == true) (g.int("invitee_days") ?: 0) else 0
        link = l
        // Drawing runs on Dispatchers.Default so the main thread is not blocked. The link is set
        // before bmp, so it is already filled when the share button becomes usable.
        bmp = withContext(Dispatchers.Default) { Poster.draw(context, code, l, inviteeDays) }
    }

    GlassDialog(onDismiss) {
        DialogTitle("我的分享海报")
        val bitmap = bmp
        Box(Modifier.fillMaxWidth().padding(vertical = 4.dp), contentAlignment = Alignment.Center) {
            // loadFailed is checked first, so the failure text wins over the progress text.
            when {
                loadFailed -> DialogText("加载失败，请稍后再试")
                bitmap == null -> DialogText("正在生成…")
                else -> Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = "分享海报",
                    modifier = Modifier.height(360.dp).aspectRatio(2f / 3f).clip(RoundedCornerShape(14.dp)),
                )
            }
        }
        DialogText("发给微信、QQ 好友，或保存到相册。朋友扫码注册并登录 App，你们都送会员。")
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            DialogButton("保存到相册", Modifier.weight(1f)) {
                // After one successful save, further taps only repeat the message, so no duplicate
                // copies are written. Taps before the bitmap exists do nothing.
                if (bitmap != null && !saved) {
                    saved = Poster.save(context, bitmap) != null
                    s.show(if (!saved) "保存失败，可以直接截图" else "已保存到相册")
                } else if (saved) {
                    s.show("已保存到相册")
                }
            }
            DialogButton("发给朋友", Modifier.weight(1f), primary = true) {
                // Sharing is skipped until the bitmap exists. The error shows only when
                // Poster.share reports false.
                if (bitmap != null && !Poster.share(context, bitmap, link)) {
                    s.show("分享失败，可以先截图再发")
                }
            }
        }
    }
}
