package ru.lansalia.app

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val SubscriptionNavy = Color(0xFF051350)
private val SubscriptionOnest = FontFamily(Font(R.font.onest_variable, FontWeight.Normal))

@Composable
private fun ExpandablePlanRow(
    title: String,
    price: String,
    priceSuffix: String,
    previewFeatures: List<String>,
    details: List<String>,
    pro: Boolean,
    forceExpandSignal: Int = 0,
    onSelect: () -> Unit = {},
    onExpand: (Float) -> Unit = {},
) {
    // Each row keeps its own open state across recompositions, so opening one row never closes
    // another.
    val expanded = remember { mutableStateOf(false) }
    // Starts at 0f until the first layout pass reports this card's coordinates.
    val expandedHeight = remember { mutableStateOf(0f) }
    // A positive signal opens the row from outside.
    LaunchedEffect(forceExpandSignal) {
        if (forceExpandSignal > 0) {
            // The signal can only open the row; collapsing happens through the button alone.
            expanded.value = true
        }
    }
    // The position callback comes before padding, so the measured bounds cover the whole card,
    // padding and border included. The shadow comes before the background so it is drawn behind
    // the card, and clip = false lets it spread past the rounded edge.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .onGloballyPositioned { coordinates ->
                    onPositioned(expandedHeight, coordinates)
                }
                .shadow(elevation = if (pro) 8.dp else 7.dp, shape = RoundedCornerShape(20.dp), clip = false)
                .background(
                    Brush.linearGradient(
                        listOf(
                            Color(0xFFF8FCFF).copy(alpha = 0.96f),
                            Color(0xFFEEF8FF).copy(alpha = 0.96f),
                            Color(0xFFE6F4FF).copy(alpha = 0.96f),
                        ),
                    ),
                    RoundedCornerShape(20.dp),
                )
                .border(
                    if (pro) 1.5.dp else 1.dp,
                    if (pro) Color(0xFF168AF5).copy(alpha = 0.68f) else Color.White.copy(alpha = 0.75f),
                    RoundedCornerShape(20.dp),
                )
                .padding(horizontal = 16.dp, vertical = 13.dp),
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(title, color = SubscriptionNavy, fontSize = if (pro) 19.sp else 18.sp, fontWeight = FontWeight.Bold, fontFamily = SubscriptionOnest)
            Spacer(modifier = Modifier.weight(1f))
            // Bottom alignment puts the 22.4sp price and the 12.3sp suffix on a shared lower edge.
            Row(verticalAlignment = Alignment.Bottom) {
                Text(price, color = SubscriptionNavy, fontSize = 22.4.sp, fontWeight = FontWeight.Bold, fontFamily = SubscriptionOnest)
                Spacer(modifier = Modifier.width(3.dp))
                Text(priceSuffix, color = SubscriptionNavy.copy(alpha = 0.50f), fontSize = 12.3.sp, fontWeight = FontWeight.SemiBold, fontFamily = SubscriptionOnest)
            }
        }
        Spacer(modifier = Modifier.height(8.dp))
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The weight gives the feature list all width the button leaves, so the button keeps
            // its own width.
            Column(modifier = Modifier.weight(1f)) {
                previewFeatures.forEach { feature ->
                    PlanFeature(feature, pro)
                }
            }
            Spacer(modifier = Modifier.width(10.dp))
            val buttonInteraction = remember { MutableInteractionSource() }
            // This is rebuilt only when onExpand changes; both state holders it captures stay the
            // same object for the row's lifetime.
            val toggleExpansion =
                remember(onExpand) {
                    {
                        onRowClick(onExpand, expanded, expandedHeight)
                    }
                }
            Box(
                modifier =
                    Modifier
                        .height(38.dp)
                        .background(
                            brush = Brush.verticalGradient(
                                colors = listOf(Color(0xFF50BCFF), Color(0xFF168AF5), Color(0xFF0875E9)),
                            ),
                            shape = RoundedCornerShape(17.dp),
                        )
                        .clickable(interactionSource = buttonInteraction, indication = null, onClick = toggleExpansion)
                        .padding(horizontal = 16.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = if (expanded.value) "Свернуть" else "Подробнее",
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = SubscriptionOnest,
                )
            }
        }

        // Раскрытая часть с подробностями тарифа.
        AnimatedVisibility(
            visible = expanded.value,
            enter = fadeIn(animationSpec = tween(durationMillis = 180)) +
                expandVertically(animationSpec = tween(durationMillis = 260)),
            exit = fadeOut(animationSpec = tween(durationMillis = 150)) +
                shrinkVertically(animationSpec = tween(durationMillis = 220)),
        ) {
            // Details are composed only while the row is open or still animating shut. The fade
            // (180 ms) ends before the height change (260 ms) does.
            expandedDetails(details, title, onSelect, pro)
        }
    }
}
