/*
 * Shows a modal dialog saying the user's minute balance is zero, with a button to top up and a
 * text link to dismiss. It starts with an `entered` flag set to false and flips it in a one-shot
 * effect after the first composition. Two float animations read that flag, so the card fades in
 * from alpha 0 to 1 and grows from 0.94 to full scale. Back press, a tap outside and the "Не
 * сейчас" link all call onDismiss, while only the gradient button calls onOpenSubscription. The
 * caller controls visibility, since the dialog only reports these events and never removes itself.
 */
package ru.lansalia.app

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Built once at file level, so every Text in the dialog shares this instance instead of creating a
 * new one on each recomposition.
 */
private val ZeroBalanceOnest = FontFamily(Font(R.font.onest_variable, FontWeight.Normal))
/**
 * Used at full opacity for the title, and through copy at 0.65 alpha for the body and 0.55 for the
 * dismiss link.
 */
private val ZeroBalanceNavy = Color(0xFF051350)

@Composable
fun FrazoZeroBalanceDialog(
    onDismiss: () -> Unit,
    onOpenSubscription: () -> Unit
) {
    // Remembered so the flag survives recomposition. Starting at false makes the first frame draw
    // at alpha 0 and scale 0.94, which gives both animations a start value.
    var entered by remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once each time the dialog enters composition. If it leaves and
    // comes back, remember resets and the entrance plays again.
    LaunchedEffect(Unit) {
        entered = true
    }

    // The fade takes 220 ms and the scale below takes 260 ms. At 220 ms the card is fully opaque
    // but is still finishing its growth to full size.
    val alpha by animateFloatAsState(
        targetValue = if (entered) 1f else 0f,
        animationSpec = tween(durationMillis = 220),
        label = "zeroBalanceAlpha"
    )

    val scale by animateFloatAsState(
        targetValue = if (entered) 1f else 0.94f,
        animationSpec = tween(durationMillis = 260),
        label = "zeroBalanceScale"
    )

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true
        )
    ) {
        // The alpha and scale are read inside the graphicsLayer block, so each animation frame
        // updates only the layer and does not recompose the card's contents.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .graphicsLayer {
                    // The `this.` prefix is needed because the local animated `alpha` shadows the
                    // layer's own property inside this lambda. Without it, the assignment would
                    // target the local value.
                    this.alpha = alpha
                    scaleX = scale
                    scaleY = scale
                }
                .shadow(18.dp, RoundedCornerShape(26.dp), clip = false)
                .background(
                    brush = Brush.verticalGradient(listOf(Color.White, Color(0xFFF3FAFF))),
                    shape = RoundedCornerShape(26.dp)
                )
                .padding(horizontal = 22.dp, vertical = 22.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                modifier = Modifier
                    .size(54.dp)
                    .background(Color(0xFFE9F6FF), RoundedCornerShape(18.dp)),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "!",
                    color = Color(0xFF168AF5),
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = ZeroBalanceOnest
                )
            }

            Spacer(Modifier.height(16.dp))

            Text(
                text = "Минуты закончились",
                color = ZeroBalanceNavy,
                fontSize = 21.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = ZeroBalanceOnest,
                textAlign = TextAlign.Center
            )

            Spacer(Modifier.height(8.dp))

            Text(
                text = "Ваш баланс — 0 минут.\nЧтобы продолжить обработку, докупите время или выберите тариф.",
                color = ZeroBalanceNavy.copy(alpha = 0.65f),
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = ZeroBalanceOnest,
                textAlign = TextAlign.Center,
                lineHeight = 20.sp
            )

            Spacer(Modifier.height(20.dp))

            // The whole 46 dp box is clickable, not just its label. It does not dismiss the dialog
            // itself, so the caller decides whether to close it when opening subscriptions.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(46.dp)
                    .shadow(5.dp, RoundedCornerShape(18.dp), clip = false)
                    .background(
                        brush = Brush.verticalGradient(listOf(Color(0xFF45B9FF), Color(0xFF168AF5), Color(0xFF0875E9))),
                        shape = RoundedCornerShape(18.dp)
                    )
                    .clickable { onOpenSubscription() },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "Пополнить минуты",
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = ZeroBalanceOnest
                )
            }

            Spacer(Modifier.height(12.dp))

            // Because clickable comes before padding, the touch area includes the 20 by 6 dp
            // padding, which makes the small link easier to tap.
            Text(
                text = "Не сейчас",
                modifier = Modifier
                    .clickable { onDismiss() }
                    .padding(horizontal = 20.dp, vertical = 6.dp),
                color = ZeroBalanceNavy.copy(alpha = 0.55f),
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = ZeroBalanceOnest
            )
        }
    }
}
