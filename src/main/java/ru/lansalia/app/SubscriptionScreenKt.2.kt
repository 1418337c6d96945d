package ru.lansalia.app

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

private val SubscriptionNavy = Color(0xFF051350)
private val SubscriptionOnest = FontFamily(Font(R.font.onest_variable, FontWeight.Normal))

// The add-on minutes section: the minute counter with its price, the minus and plus
// controls, the buy button and the hint dialog.
@Composable
private fun AddOnMinutesSection(
    onShowPro: () -> Unit,
    onBuyMinutes: (Int) -> Unit,
) {
    // Starts at one 60-minute block. The price uses integer division, so 120 minutes costs 2 × 249
    // = 498 ₽, and any remainder under 60 minutes adds nothing.
    val minutes = remember { mutableStateOf(60) }
    val dialogVisible = remember { mutableStateOf(false) }
    // 249 ₽ for every 60-minute block
    val price = (selectedMinutes(minutes) / 60) * 249
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(6.dp, RoundedCornerShape(20.dp))
            .background(
                brush = Brush.linearGradient(
                    colors = listOf(
                        Color(0xFFF8FCFF).copy(alpha = .96f),
                        Color(0xFFEEF8FF).copy(alpha = .96f),
                        Color(0xFFE6F4FF).copy(alpha = .96f),
                    )
                ),
                shape = RoundedCornerShape(20.dp),
            )
            .border(
                width = 1.dp,
                color = Color.White.copy(alpha = .78f),
                shape = RoundedCornerShape(20.dp),
            )
            .padding(16.dp),
    ) {
        Text("Докупить время", color = SubscriptionNavy, fontSize = 21.3.sp, fontWeight = FontWeight.Bold, fontFamily = SubscriptionOnest)
        Spacer(Modifier.height(3.dp))
        Text("Добавьте минуты к своему балансу", color = SubscriptionNavy.copy(alpha = .55f), fontSize = 13.4.sp, fontWeight = FontWeight.Medium, fontFamily = SubscriptionOnest, lineHeight = 16.5.sp)
        Spacer(Modifier.height(16.dp))
        Row(
            modifier = Modifier.fillMaxWidth().height(58.dp).background(Color.White.copy(alpha = .52f), RoundedCornerShape(18.dp)).border(1.dp, Color.White.copy(alpha = .82f), RoundedCornerShape(18.dp)).padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Keeps the counter from going below 60. At 60 the minus box is disabled and dimmed to
            // alpha .42, with the sign at .25.
            val canMinus = selectedMinutes(minutes) > 60
            val minusInteraction = remember { MutableInteractionSource() }
            // With indication = null there is no ripple, so the alpha change is the only cue that
            // minus is enabled.
            Box(Modifier.size(42.dp).background(Color.White.copy(alpha = if (canMinus) .88f else .42f), RoundedCornerShape(15.dp)).border(1.dp, Color.White.copy(alpha = .92f), RoundedCornerShape(15.dp)).clickable(interactionSource = minusInteraction, indication = null, enabled = canMinus) { minusClicked(minutes) }, contentAlignment = Alignment.Center) {
                Text("−", color = SubscriptionNavy.copy(alpha = if (canMinus) .78f else .25f), fontSize = 26.9.sp, fontWeight = FontWeight.Medium, fontFamily = SubscriptionOnest)
            }
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("${selectedMinutes(minutes)} минут", color = SubscriptionNavy, fontSize = 19.sp, fontWeight = FontWeight.Bold, fontFamily = SubscriptionOnest)
                Text("$price ₽", color = SubscriptionNavy.copy(alpha = .55f), fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = SubscriptionOnest)
            }
            val plusInteraction = remember { MutableInteractionSource() }
            // Unlike minus, plus has no enabled flag and is never disabled here. It also receives
            // dialogVisible.
            Box(Modifier.size(42.dp).shadow(3.dp, RoundedCornerShape(15.dp)).background(brush = Brush.verticalGradient(listOf(Color(0xFF45B9FF), Color(0xFF168AF5), Color(0xFF0875E9))), shape = RoundedCornerShape(15.dp)).clickable(interactionSource = plusInteraction, indication = null) { plusClicked(minutes, dialogVisible) }, contentAlignment = Alignment.Center) {
                Text("+", color = Color.White, fontSize = 25.8.sp, fontWeight = FontWeight.Medium, fontFamily = SubscriptionOnest)
            }
        }
        Spacer(Modifier.height(12.dp))
        val buyInteraction = remember { MutableInteractionSource() }
        Box(Modifier.fillMaxWidth().height(44.dp).shadow(5.dp, RoundedCornerShape(18.dp)).background(brush = Brush.verticalGradient(listOf(Color(0xFF45B9FF), Color(0xFF168AF5), Color(0xFF0875E9))), shape = RoundedCornerShape(18.dp)).clickable(interactionSource = buyInteraction, indication = null) { buyClicked(onBuyMinutes, minutes) }, contentAlignment = Alignment.Center) {
            // This label and the counter read the same minutes and price, so the button always
            // names the amount it buys.
            Text("Купить ${selectedMinutes(minutes)} минут · $price ₽", color = Color.White, fontSize = 15.7.sp, fontWeight = FontWeight.Bold, fontFamily = SubscriptionOnest)
        }
    }
    if (showDialog(dialogVisible)) {
        // Remembered inside the if, so this flag starts false each time the dialog enters
        // composition and is dropped when it leaves; every showing replays the fade and scale-in.
        val dialogEntered = remember { mutableStateOf(false) }
        // Keyed on Unit, so it runs once per entry into composition. It flips the flag after the
        // first frame, letting alpha animate 0 → 1 over 260 ms and scale .94 → 1 over 300 ms.
        LaunchedEffect(Unit) { setHintEntered(dialogEntered, true) }
        val hintAlpha by animateFloatAsState(if (hintEntered(dialogEntered)) 1f else 0f, tween(260))
        val hintScale by animateFloatAsState(if (hintEntered(dialogEntered)) 1f else .94f, tween(300, easing = FastOutSlowInEasing))
        Dialog(onDismissRequest = { dismissDialog(dialogVisible) }) { addOnDialogContent(hintAlpha, hintScale, onShowPro, dialogVisible) }
    }
}
