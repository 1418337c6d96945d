package ru.lansalia.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Navy = Color(0xFF051350)

private val Onest = FontFamily(
    Font(R.font.onest_variable, FontWeight.Normal)
)

// Applies the animated alpha and scale of the add-on minutes card.
internal fun addOnMinutesGraphicsLayer(
    alpha: State<Float>,
    scale: State<Float>,
    graphicsLayer: GraphicsLayerScope
) {
    graphicsLayer.alpha = alpha.value
    // X and Y get the same value so the card scales uniformly without stretching.
    graphicsLayer.scaleX = scale.value
    graphicsLayer.scaleY = scale.value
}

/**
 * The card is hidden before the action runs, so it stays dismissed even if the action throws or
 * opens another screen.
 */
internal fun addOnMinutesDismissAndInvoke(action: () -> Unit, state: MutableState<Boolean>) {
    state.value = false
    action()
}

internal fun addOnMinutesDismiss(state: MutableState<Boolean>) {
    state.value = false
}

/**
 * The text takes the remaining width via weight, so long lines wrap beside the check mark, and top
 * alignment keeps the mark level with the first line.
 */
@Composable
private fun PlanFeature(text: String, pro: Boolean) { Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top){ Text("✓", color=if(pro) Color(0xFF168AF5) else Color(0xFF20B8C9), fontSize=15.7.sp,fontWeight=FontWeight.Bold,fontFamily=Onest); Spacer(Modifier.width(6.dp)); Text(text, Modifier.weight(1f), color=Navy.copy(alpha=.67f), fontSize=14.sp, fontWeight=FontWeight.Medium, lineHeight=17.6.sp, fontFamily=Onest)}}

/**
 * Null is accepted and stored as is.
 */
private fun setSliderValue(state: MutableState<Float?>, value: Float?) {
    state.value = value
}

private fun addOnMinutesAlpha(state: State<Float>): Float = state.value

private fun addOnMinutesScale(state: State<Float>): Float = state.value
