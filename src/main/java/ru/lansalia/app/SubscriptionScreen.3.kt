package ru.lansalia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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

private val SubscriptionNavy = Color(0xFF051350)
/**
 * Only the Normal weight is declared, although the texts below ask for Bold.
 */
private val SubscriptionOnest = FontFamily(Font(R.font.onest_variable, FontWeight.Normal))

@Composable
private fun FreePlanRow() {
    val shape = RoundedCornerShape(20.dp)
    // Modifier order matters here: the shadow comes first so it follows the rounded shape, the
    // border is drawn over the gradient, and padding comes last so it insets only the content.
    Column(
        Modifier.fillMaxWidth()
            .shadow(7.dp, shape, clip = false)
            .background(
                Brush.linearGradient(
                    listOf(
                        Color(0xFFF8FCFF).copy(alpha = 0.96f),
                        Color(0xFFEEF8FF).copy(alpha = 0.96f),
                        Color(0xFFE6F4FF).copy(alpha = 0.96f),
                    )
                ),
                shape,
            )
            .border(1.dp, Color.White.copy(alpha = 0.75f), shape)
            .padding(horizontal = 16.dp, vertical = 13.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Бесплатно",
                fontSize = 20.2.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = SubscriptionOnest,
                color = SubscriptionNavy,
            )
            // The weighted spacer takes all spare width, pushing the minutes label to the trailing
            // edge.
            Spacer(Modifier.weight(1f))
            Text(
                "30 мин",
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = SubscriptionOnest,
                color = SubscriptionNavy.copy(alpha = 0.76f),
            )
        }
        Spacer(Modifier.height(9.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The weighted column takes the remaining width, so the badge keeps its natural width
            // and long feature text wraps instead of squeezing it.
            Column(Modifier.weight(1f)) {
                PlanFeature("История 7 дней", false)
                PlanFeature("1 экспорт TXT", false)
            }
            Spacer(Modifier.width(12.dp))
            // A fixed 38.dp height keeps the badge the same size whatever the font scale of its
            // label.
            Box(
                modifier = Modifier
                    .height(38.dp)
                    .background(
                        Color(0xFFDCEAF4).copy(alpha = 0.72f),
                        RoundedCornerShape(17.dp),
                    )
                    .padding(horizontal = 18.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "Текущий",
                    fontSize = 14.6.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = SubscriptionOnest,
                    color = SubscriptionNavy.copy(alpha = 0.52f),
                )
            }
        }
    }
}
