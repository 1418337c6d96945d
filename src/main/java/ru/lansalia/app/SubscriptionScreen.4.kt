package ru.lansalia.app

import android.util.Log
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

private val SubscriptionNavy = Color(0xFF051350)
private val SubscriptionOnest = FontFamily(
    Font(R.font.onest_variable, FontWeight.Normal)
)

@Composable
private fun ExpandablePlanRow(
    name: String,
    tagline: String,
    price: String,
    suffix: String,
    features: List<String>,
    selected: Boolean,
    elevated: Boolean,
    entrance: Float,
    onSelect: () -> Unit,
    onRowClick: () -> Unit = {},
    onFeaturesExpanded: (Float) -> Unit = {},
) {
    // Only the exact name "FRAZO Pro" gets the Pro styling and button label. Any other spelling is
    // treated as a standard plan.
    val isPro = name == "FRAZO Pro"
    var expanded by remember { mutableStateOf(false) }
    // Updated on every layout pass, so it holds the position from the latest layout, not from the
    // moment the features open.
    var rowY by remember { mutableStateOf(0f) }
    val accent = when {
        isPro -> Color(0xFF0043CE)
        selected -> Color(0xFF5BA9FF)
        else -> Color.Black.copy(alpha = 0.14f)
    }
    // The pulsing alpha goes from 0.45 to 1 and back over 1600 ms each way. Only the non-Pro
    // border reads it.
    val pulse = rememberInfiniteTransition(label = "proPlanGlow")
    val proGlowAlpha by pulse.animateFloat(
        initialValue = 0.45f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1600), RepeatMode.Reverse),
        label = "proPlanGlowAlpha",
    )

    // The entrance offset is (1 - entrance) * 8 dp: 0 gives 8 dp down, 0.5 gives 4 dp, 1 gives
    // none. rowY is read before the padding and offset, so the reported position ignores the
    // entrance slide.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            // Remembers the row's vertical position so it can be reported when the features open.
            .onGloballyPositioned { rowY = it.positionInRoot().y }
            .padding(horizontal = 24.dp)
            .offset(y = ((1f - entrance) * 8f).dp)
            .scale(if (selected) 1.012f else 1f)
            .shadow(
                if (isPro) 22.dp else 18.dp,
                RoundedCornerShape(18.dp),
                clip = false,
                ambientColor = if (isPro || selected) Color(0xFF2D7CFF).copy(alpha = 0.16f) else Color.Black.copy(alpha = 0.06f),
                spotColor = if (isPro || selected) Color(0xFF2D7CFF).copy(alpha = 0.20f) else Color.White.copy(alpha = if (selected) 0.34f else 0.24f),
            )
            .background(
                if (isPro) PremiumCream else Color.White.copy(alpha = if (selected) 0.34f else 0.24f),
                RoundedCornerShape(18.dp),
            )
            .then(
                if (isPro) {
                    // Both gradient stops are fully opaque, so this layer covers the PremiumCream
                    // fill drawn under it.
                    Modifier.background(
                        Brush.linearGradient(
                            listOf(
                                Color(0xFFFFFFFF),
                                Color(0xFFFFF7DE),
                            )
                        ),
                        RoundedCornerShape(18.dp)
                    )
                } else {
                    Modifier.background(
                        Brush.linearGradient(
                            listOf(
                                Color.White.copy(alpha = if (selected) 0.34f else 0.24f),
                                Color.White.copy(alpha = if (selected) 0.18f else 0.12f),
                            )
                        ),
                        RoundedCornerShape(18.dp)
                    )
                }
            )
            .then(
                if (isPro) {
                    Modifier.border(
                        1.5.dp,
                        Color(0xFF2D7CFF).copy(alpha = 0.24f),
                        RoundedCornerShape(18.dp)
                    )
                } else {
                    // The non-Pro border alpha follows the pulse, so selected and unselected rows
                    // both keep glowing.
                    Modifier.border(
                        if (selected) 1.8.dp else 1.2.dp,
                        accent.copy(alpha = proGlowAlpha),
                        RoundedCornerShape(18.dp)
                    )
                }
            )
            .clip(RoundedCornerShape(18.dp))
            .clickable {
                // onRowClick runs before onSelect. Because the clickable comes after clip, the
                // ripple follows the rounded corners. The padding comes after it, so the whole
                // card is tappable.
                onRowClick()
                onSelect()
            }
            .padding(start = if (isPro) 15.dp else 17.dp, end = 17.dp, top = 14.dp, bottom = 15.dp)
            .animateContentSize(animationSpec = tween(180, easing = FastOutSlowInEasing))
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 19 dp ring with 4 dp padding leaves an 11 dp filled dot when selected.
            Box(
                Modifier
                    .size(19.dp)
                    .border(1.5.dp, Color(0xFF0F3259).copy(alpha = 0.82f), CircleShape)
                    .padding(4.dp)
            ) {
                if (selected) {
                    Box(
                        Modifier
                            .fillMaxSize()
                            .background(Color(0xFF0F3259), CircleShape)
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            Text(
                name,
                color = Color(0xFF0E335E),
                fontSize = 17.7.sp,
                lineHeight = 22.6.sp,
                fontFamily = SubscriptionOnest,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f)
            )
            Spacer(Modifier.width(12.dp))
            // This inner clickable takes taps on the price area, so they toggle the features
            // without selecting the plan.
            Row(
                modifier = Modifier
                    .clickable {
                        // Report the row position only when the features are about to open.
                        if (!expanded) {
                            // Fires only when the features open, never when they close.
                            onFeaturesExpanded(rowY)
                        }
                        expanded = !expanded
                    },
                verticalAlignment = Alignment.Bottom
            ) {
                Text(
                    price,
                    color = Color(0xFF0E335E),
                    fontSize = 22.1.sp,
                    lineHeight = 28.3.sp,
                    fontFamily = SubscriptionOnest,
                    fontWeight = FontWeight.Black
                )
                // An empty suffix drops the " / " part entirely.
                if (suffix.isNotEmpty()) {
                    Text(
                        " / $suffix",
                        color = Color(0xFF0E335E).copy(alpha = 0.78f),
                        fontSize = 11.1.sp,
                        lineHeight = 14.2.sp,
                        fontFamily = SubscriptionOnest,
                        fontWeight = FontWeight.Bold
                    )
                }
                // The arrow only appears for prices containing "₽". Tapping the price toggles the
                // features even when no arrow is shown.
                if (price.contains("₽")) {
                    Spacer(Modifier.width(10.dp))
                    Box(
                        modifier = Modifier
                            .offset(y = (-2).dp)
                            .size(15.dp)
                            .border(1.dp, Color(0xFF0E335E).copy(alpha = 0.72f), CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            imageVector = if (expanded) Icons.Rounded.KeyboardArrowUp else Icons.Rounded.KeyboardArrowDown,
                            contentDescription = null,
                            tint = Color(0xFF0E335E),
                            modifier = Modifier.size(13.dp),
                        )
                    }
                }
            }
        }
        // 31 dp start padding equals the 19 dp radio plus the 12 dp spacer, so the tagline lines
        // up under the plan name.
        Text(
            tagline,
            color = Color(0xFF0E335E).copy(alpha = 0.58f),
            fontSize = 11.1.sp,
            lineHeight = 14.8.sp,
            fontFamily = SubscriptionOnest,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(start = 31.dp, top = 1.dp)
        )
        // Opening and closing the features changes the Column's height, which animateContentSize
        // smooths over 180 ms.
        AnimatedVisibility(visible = expanded) {
            Column(Modifier.fillMaxWidth()) {
                Spacer(Modifier.height(13.dp))
                Box(Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(SubscriptionNavy.copy(alpha = 0.08f)))
                Spacer(Modifier.height(11.dp))
                features.forEach { feature ->
                    PlanFeature(feature, isPro)
                }
                Spacer(Modifier.height(12.dp))
                // The zIndex of 2 draws this button above its siblings in the features column.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(44.dp)
                        .shadow(
                            elevation = 5.dp,
                            shape = RoundedCornerShape(18.dp),
                            clip = false,
                        )
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    Color(0xFF45B9FF),
                                    Color(0xFF168AF5),
                                    Color(0xFF0875E9),
                                )
                            ),
                            RoundedCornerShape(18.dp),
                        )
                        .zIndex(2f)
                        .clickable {
                            // This button calls onSelect only, not onRowClick, unlike a tap on the
                            // card itself.
                            Log.d("FRAZO_PURCHASE_UI", "CLICK: $name")
                            onSelect()
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = if (isPro) "Выбрать FRAZO Pro" else "Выбрать FRAZO",
                        color = Color.White,
                        fontSize = 15.7.sp,
                        fontFamily = SubscriptionOnest,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}
