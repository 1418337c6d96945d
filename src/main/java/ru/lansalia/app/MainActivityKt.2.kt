package ru.lansalia.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

// Record button: each tap bumps the wave trigger, which replays the expanding wave
// rings around the orb, and then calls onClick.
@Composable
private fun RecordOrb(onClick: () -> Unit) {
    val waveTrigger = remember { mutableIntStateOf(0) }
    // Starts at 1 so the wave canvas draws nothing until the first tap.
    val waveProgress = remember { Animatable(1f) }

    LaunchedEffect(waveTrigger.intValue) {
        // The effect also runs on first composition with key 0. Skipping it keeps a wave from
        // playing when the orb first appears.
        if (waveTrigger.intValue <= 0) {
            return@LaunchedEffect
        }

        // A new tap changes the key, which cancels any running wave. Snapping to 0 restarts the
        // rings from the orb's edge instead of continuing the old run.
        waveProgress.snapTo(0f)
        waveProgress.animateTo(
            targetValue = 1f,
            animationSpec = tween(
                durationMillis = 1_100,
                easing = FastOutSlowInEasing,
            ),
        )
    }

    // The offset moves the drawing down without changing the space the Box takes in layout.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(202.dp)
            .offset(y = 36.dp),
        contentAlignment = Alignment.Center,
    ) {
        // This is the first child, so the waves sit beneath the orb layers stacked after it.
        Canvas(modifier = Modifier.size(202.dp)) {
            val progress = waveProgress.value
            // Idle (1) and the reset frame (0) draw nothing.
            if (progress <= 0f || progress >= 1f) {
                return@Canvas
            }

            val center = Offset(size.width / 2f, size.height / 2f)
            // The values are pixels, not dp. At progress 0.5 the rings have radii 98, 152 and 169;
            // near 1 they reach about 142, 242 and 272. All alphas fade linearly to 0.
            val waveRadius = 54f + 88f * progress
            val innerGap = 8f + 92f * progress
            val outerGap = 12f + 118f * progress
            val innerAlpha = 0.7f * (1f - progress)
            val outerAlpha = 0.42f * (1f - progress)

            drawCircle(
                color = Color.White.copy(alpha = 0.58f * (1f - progress)),
                radius = waveRadius,
                center = center,
                style = Stroke(width = 1.5f),
            )
            drawCircle(
                color = Color.White.copy(alpha = innerAlpha),
                radius = waveRadius + innerGap,
                center = center,
                style = Stroke(width = 1.5f),
            )
            drawCircle(
                color = Color.White.copy(alpha = outerAlpha),
                radius = waveRadius + outerGap,
                center = center,
                style = Stroke(width = 1f),
            )
        }

        Box(
            modifier = Modifier
                .size(176.dp)
                .background(Color.White.copy(alpha = 0.04f), CircleShape)
                .border(1.dp, Color.White.copy(alpha = 0.5f), CircleShape),
        )
        Box(
            modifier = Modifier
                .size(158.dp)
                .background(Color(0x0F54B9FF), CircleShape)
                .border(1.dp, Color(0xFFCDEFFF).copy(alpha = 0.72f), CircleShape),
        )
        Box(
            modifier = Modifier
                .size(144.dp)
                .background(Color(0x183AABFF), CircleShape),
        )
        Box(
            modifier = Modifier
                .size(134.dp)
                .shadow(
                    elevation = 17.dp,
                    shape = CircleShape,
                    clip = false,
                )
                .background(
                    brush = Brush.linearGradient(
                        colors = listOf(
                            Color(0xFF55CAFF),
                            Color(0xFF2DA6FF),
                            Color(0xFF1686FA),
                            Color(0xFF1466E8),
                        ),
                    ),
                    shape = CircleShape,
                )
                .border(1.5.dp, Color.White.copy(alpha = 0.82f), CircleShape)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) {
                    // The counter only has to change so the effect key differs; its value is only
                    // compared with 0.
                    waveTrigger.intValue++
                    onClick()
                },
            contentAlignment = Alignment.Center,
        ) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                val stroke = Stroke(width = 3f)
                // The stroke is centred on the radius. Taking 2 off the half size keeps the 3px
                // stroke's outer edge 0.5 inside the bounds.
                drawCircle(
                    color = Color.White.copy(alpha = 0.78f),
                    radius = size.minDimension / 2f - 2f,
                    style = stroke,
                )
                // Insetting by 3.5 on every side (size minus 7) keeps the arc concentric with the
                // circle. Angles run clockwise from 3 o'clock.
                drawArc(
                    color = Color.White.copy(alpha = 0.82f),
                    startAngle = 54f,
                    sweepAngle = 118f,
                    useCenter = false,
                    topLeft = Offset(3.5f, 3.5f),
                    size = androidx.compose.ui.geometry.Size(
                        size.width - 7f,
                        size.height - 7f,
                    ),
                    style = stroke,
                )
                drawArc(
                    color = Color.White.copy(alpha = 0.78f),
                    startAngle = 234f,
                    sweepAngle = 84f,
                    useCenter = false,
                    topLeft = Offset(3.5f, 3.5f),
                    size = androidx.compose.ui.geometry.Size(
                        size.width - 7f,
                        size.height - 7f,
                    ),
                    style = stroke,
                )
                // This arc is inset only 0.5, so it sits just outside the main ring.
                drawArc(
                    color = Color.White.copy(alpha = 0.42f),
                    startAngle = 145f,
                    sweepAngle = 34f,
                    useCenter = false,
                    topLeft = Offset(0.5f, 0.5f),
                    size = androidx.compose.ui.geometry.Size(
                        size.width - 1f,
                        size.height - 1f,
                    ),
                    style = stroke,
                )
            }
            MicrophoneIcon(
                modifier = Modifier.size(55.dp),
            )
        }
    }
}
