package ru.lansalia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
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

private val SubscriptionNavy = Color(0xFF051350)
private val SubscriptionOnest =
    FontFamily(Font(R.font.onest_variable, weight = FontWeight.Normal))

private fun readMinutes(state: MutableState<Int>): Int = state.value

private fun setMinutes(
    state: MutableState<Int>,
    value: Int,
) {
    state.value = value
}

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

internal fun reduceMinutes(selectedState: MutableState<Int>) {
    // Counts at or below 60 stay as they are, so a decrement never reaches zero or below. For
    // example, 90 becomes 30 and 60 stays 60.
    if (readMinutes(selectedState) > 60) {
        setMinutes(selectedState, readMinutes(selectedState) - 60)
    }
}

internal fun addHourOfMinutes(
    selectedState: MutableState<Int>,
    nudgeState: MutableState<Boolean>,
) {
    // There is no upper bound, so each call adds a full hour.
    val nextMinutes = readMinutes(selectedState) + 60
    setMinutes(selectedState, nextMinutes)
    // The flag is set only when a step lands exactly on 180, as in 120 + 60. A count that steps
    // past 180 from an off-hour value never sets it. Nothing here resets it; clearFlag does.
    if (nextMinutes == 180) {
        writeFlag(nudgeState, true)
    }
}

internal fun invokeWithMinutes(
    usePendingMinutes: (Int) -> Unit,
    selectedState: MutableState<Int>,
) {
    // The callback gets the value read at call time, not the value seen at composition.
    usePendingMinutes(readMinutes(selectedState))
}

internal fun clearFlag(state: MutableState<Boolean>) {
    writeFlag(state, false)
}

@Composable
internal fun addOnMinutesSectionLambda120(
    tapCount: State<Int>,
    showWarning: State<Boolean>,
    onShowPro: () -> Unit,
    dismissedState: MutableState<Boolean>,
) {
    val shape = RoundedCornerShape(24.dp)
    // Padding comes last, so the content is inset inside the border, and the shadow is drawn
    // beneath the gradient.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .graphicsLayer {
                    // State read inside the graphicsLayer block is re-read in the layer phase.
                    // Changes to tapCount and showWarning then update the layer without
                    // recomposing the column.
                    addOnMinutesSectionLambda111Lambda110(tapCount, showWarning, this)
                }
                .shadow(
                    elevation = 12.dp,
                    shape = shape,
                ).background(
                    brush =
                        Brush.linearGradient(
                            colors =
                                listOf(
                                    Color(0xFFF9FDFF),
                                    Color(0xFFEAF7FF),
                                    Color(0xFFE2F3FF),
                                ),
                        ),
                    shape = shape,
                ).border(
                    width = 1.dp,
                    color = Color.White.copy(alpha = .92f),
                    shape = shape,
                ).padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "Возможно, Pro выгоднее",
            color = SubscriptionNavy,
            fontSize = 22.4.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = SubscriptionOnest,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(9.dp))
        // By these figures the add-on costs about 4.15 ₽ per minute (747 / 180), against about
        // 2.66 ₽ per minute for Pro (799 / 300).
        Text(
            text =
                "180 дополнительных минут — 747 ₽.\n" +
                    "FRAZO Pro включает 300 минут за 799 ₽ / мес.",
            color = SubscriptionNavy.copy(alpha = .68f),
            fontSize = 15.1.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = SubscriptionOnest,
            textAlign = TextAlign.Center,
            lineHeight = 20.9.sp,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = "Если такой объём нужен регулярно, лучше перейти на FRAZO Pro.",
            color = SubscriptionNavy.copy(alpha = .52f),
            fontSize = 13.4.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = SubscriptionOnest,
            textAlign = TextAlign.Center,
            lineHeight = 18.7.sp,
        )
        Spacer(Modifier.height(16.dp))
        // With indication = null the tap shows no ripple. The onClick lambda is keyed on
        // onShowPro, so a new callback from the caller replaces the captured one.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .shadow(
                        elevation = 5.dp,
                        shape = RoundedCornerShape(18.dp),
                    ).background(
                        brush =
                            Brush.verticalGradient(
                                listOf(
                                    Color(0xFF45B9FF),
                                    Color(0xFF168AF5),
                                    Color(0xFF0875E9),
                                ),
                            ),
                        shape = RoundedCornerShape(18.dp),
                    ).clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick =
                            remember(onShowPro) {
                                { addOnMinutesSectionLambda119Lambda114Lambda113(onShowPro, dismissedState) }
                            },
                    ),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "Посмотреть FRAZO Pro",
                color = Color.White,
                fontSize = 15.7.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = SubscriptionOnest,
            )
        }
        Spacer(Modifier.height(8.dp))
        // Clickable comes before padding, so the padded area also takes taps.
        Text(
            text = "Продолжить докупать время",
            modifier =
                Modifier
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick =
                            remember {
                                { addOnMinutesSectionLambda119Lambda118Lambda117(dismissedState) }
                            },
                    ).padding(
                        horizontal = 10.dp,
                        vertical = 8.dp,
                    ),
            color = SubscriptionNavy.copy(alpha = .55f),
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = SubscriptionOnest,
        )
    }
}
