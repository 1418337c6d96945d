package ru.lansalia.app

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp

private fun recordOrbCount(state: MutableIntState): Int = state.intValue

/**
 * Три расходящихся кольца вокруг кнопки записи.
 * Каждое следующее кольцо стартует с задержкой относительно предыдущего.
 */
private fun DrawScope.drawRecordRings(animatable: Animatable<Float, *>, canvas: DrawScope) {
    val progress = animatable.value
    val centre = Offset(canvas.size.width / 2f, canvas.size.height / 2f)
    // Progress values at which each ring appears. Each must stay below 1f, or the 1f - start
    // divisor becomes zero.
    val waveStart = floatArrayOf(0f, 0.14f, 0.28f)
    waveStart.forEach { start ->
        if (progress >= start) {
            // Rescales the progress after this ring's start to 0..1. For example, progress 0.57
            // with start 0.14 gives 0.43 / 0.86 = 0.5, so the radius is 0.415 × minDimension and
            // the alpha is 0.16.
            val t = ((progress - start) / (1f - start)).coerceIn(0f, 1f)
            val radius = canvas.size.minDimension * (0.34f + t * 0.15f)
            canvas.drawCircle(
                color = Color(0xFF62BFFF).copy(alpha = 0.32f * (1f - t)),
                radius = radius,
                center = centre,
                style = Stroke(width = with(canvas) { 2.2.dp.toPx() })
            )
        }
    }
}

private fun onRecordOrbClick(onClick: () -> Unit, state: MutableIntState) {
    // The count is raised before onClick runs.
    setRecordOrbCount(state, recordOrbCount(state) + 1)
    onClick()
}

/**
 * Мягкий белый блик в верхней части шара.
 */
private fun DrawScope.drawRecordGlow(canvas: DrawScope) {
    val w = canvas.size.width
    val h = canvas.size.height
    // The oval spans 0.18w to 0.68w across and 0.1h to 0.28h down.
    canvas.drawOval(
        color = Color.White.copy(alpha = 0.18f),
        topLeft = Offset(w * 0.18f, h * 0.1f),
        size = Size(w * 0.5f, h * 0.18f)
    )
}

@Composable
private fun MicrophoneIcon(modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        // Tied to the width so the strokes keep their proportion at any icon size.
        val strokeWidth = w * 0.095f
        // Capsule head
        drawRoundRect(
            color = Color.White,
            topLeft = Offset(w * 0.38f, h * 0.08f),
            size = Size(w * 0.24f, h * 0.48f),
            cornerRadius = CornerRadius(w * 0.14f, w * 0.14f)
        )
        // U-shaped holder arc around the lower part of the head
        drawArc(
            color = Color.White,
            startAngle = 0f,
            sweepAngle = 180f,
            useCenter = false,
            topLeft = Offset(w * 0.22f, h * 0.30f),
            size = Size(w * 0.56f, h * 0.42f),
            style = Stroke(width = strokeWidth, cap = StrokeCap.Round)
        )
        // Vertical stem
        drawLine(
            color = Color.White,
            start = Offset(w * 0.5f, h * 0.7f),
            end = Offset(w * 0.5f, h * 0.88f),
            strokeWidth = strokeWidth,
            cap = StrokeCap.Round
        )
        // Horizontal base
        drawLine(
            color = Color.White,
            start = Offset(w * 0.35f, h * 0.88f),
            end = Offset(w * 0.65f, h * 0.88f),
            strokeWidth = strokeWidth,
            cap = StrokeCap.Round
        )
    }
}

@Composable
fun BottomNavigationBar(
    modifier: Modifier = Modifier,
    selectedType: NavType = NavType.Home,
    onHomeClick: () -> Unit = {},
    onHistoryClick: () -> Unit = {},
    onCrownClick: () -> Unit = {},
    onProfileClick: () -> Unit = {}
) {
    // A width of 360dp or less gives 1, 400dp gives about 1.11, and from roughly 418dp the scale
    // stays at 1.16.
    val scale = (LocalConfiguration.current.screenWidthDp / 360f).coerceIn(1f, 1.16f)

    // Transparent with no elevation, so only the content shows, and the padding keeps it above the
    // system navigation bar.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .navigationBarsPadding(),
        color = Color.Transparent,
        shadowElevation = 0.dp
    ) {
        BottomNavigationBarContent(
            scale = scale,
            type = selectedType,
            onHomeClick = onHomeClick,
            onHistoryClick = onHistoryClick,
            onCrownClick = onCrownClick,
            onProfileClick = onProfileClick
        )
    }
}
