package ru.lansalia.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val FrazoBlue = Color(0xFF087CFF)
private val FrazoGray = Color(0xFF657B9C)

@Composable
private fun BottomNavigationBar(
    scale: Float,
    type: NavType,
    onHome: () -> Unit,
    onHistory: () -> Unit,
    onSubscription: () -> Unit,
    onProfile: () -> Unit
) {
    // Every size is multiplied by scale. At scale 1 the bar is 58dp high, and four 68dp items plus
    // 8dp padding on each side need 288dp of width; below that, SpaceEvenly has no spare room to
    // share.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height((58f * scale).dp)
            .padding(horizontal = (8f * scale).dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only the item whose type matches is highlighted; the subscription tab uses
        // NavType.Crown.
        BottomNavItem("Главная", NavType.Home, type == NavType.Home, scale, onHome)
        BottomNavItem("История", NavType.History, type == NavType.History, scale, onHistory)
        BottomNavItem("Подписка", NavType.Crown, type == NavType.Crown, scale, onSubscription)
        BottomNavItem("Профиль", NavType.Profile, type == NavType.Profile, scale, onProfile)
    }
}

@Composable
private fun BottomNavItem(
    label: String,
    type: NavType,
    selected: Boolean,
    scale: Float = 1f,
    onClick: () -> Unit = {}
) {
    val itemColor = if (selected) FrazoBlue else FrazoGray
    // The y offset shifts the drawn item 4dp down at scale 1 without changing its measured size,
    // so the Row's centering is unaffected.
    Column(
        // Clickable without a ripple indication.
        modifier = Modifier
            .width((68f * scale).dp)
            .offset(y = (4f * scale).dp)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = { onClick() }
            ),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        NavIcon(
            Modifier.size((22f * scale).dp),
            type,
            itemColor
        )
        Spacer(modifier = Modifier.height((2f * scale).dp))
        // With maxLines 1, a long label is cut off instead of making the item taller than 35dp at
        // scale 1 (22 + 2 + 11).
        Text(
            text = label,
            color = itemColor,
            fontSize = (10f * scale).sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            textAlign = TextAlign.Center,
            lineHeight = (11f * scale).sp,
            maxLines = 1
        )
    }
}

@Composable
private fun CrownIcon(modifier: Modifier, color: Color) {
    Canvas(modifier = modifier) {
        // Points are fractions of the canvas, so the crown follows the modifier size. It has peaks
        // at 12%, 50% and 88% of the width and a flat base at 79% of the height.
        val crown = Path().apply {
            moveTo(size.width * 0.12f, size.height * 0.35f)
            lineTo(size.width * 0.30f, size.height * 0.57f)
            lineTo(size.width * 0.50f, size.height * 0.22f)
            lineTo(size.width * 0.70f, size.height * 0.57f)
            lineTo(size.width * 0.88f, size.height * 0.35f)
            lineTo(size.width * 0.78f, size.height * 0.79f)
            lineTo(size.width * 0.22f, size.height * 0.79f)
            close()
        }
        // The stroke is 9% of the width, about 2dp for a 22dp icon.
        drawPath(crown, color = color, style = Stroke(width = size.width * 0.09f, cap = StrokeCap.Round))
    }
}
