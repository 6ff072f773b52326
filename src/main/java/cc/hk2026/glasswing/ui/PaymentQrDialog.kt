/*
 * Shows a payment payload as a scannable QR code in a glass dialog. The highlighted button hands
 * control to onDone. The other button and dismissing the dialog both go to onDismiss.
 */
package cc.hk2026.glasswing.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp

/**
 * 应用内付款：把支付内容画成二维码（Poster.qrBitmap），扫码付完点「我已付款」由 onDone 去查单；关闭走 onDismiss。
 */
@Composable
fun PaymentQrDialog(s: AppState, payload: String, onDone: () -> Unit, onDismiss: () -> Unit) {
    // The bitmap is built once per payload and reused across recompositions. Only a changed
    // payload encodes it again.
    val qr = remember(payload) { Poster.qrBitmap(payload, 512).asImageBitmap() }
    GlassDialog(onDismiss = onDismiss) {
        DialogTitle("扫码付款")
        DialogText("用对应的支付 App 扫码付款，完成后点「我已付款」确认开通")
        // The white background with 8 dp of padding gives the code a light quiet zone in either
        // theme. The 1:1 aspect ratio keeps it square at full width.
        Image(qr, "付款二维码", Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(16.dp)).background(Color.White).padding(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            DialogButton("稍后再付", Modifier.weight(1f)) { onDismiss() }
            DialogButton("我已付款", Modifier.weight(1f), true) { onDone() }
        }
    }
}
