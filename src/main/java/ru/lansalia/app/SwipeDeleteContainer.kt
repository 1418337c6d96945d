/*
 * Wraps a row so that a left swipe slides it aside and reveals a red delete action behind it.
 * Three remembered states drive it: dragOffset follows the finger, dragging marks a live gesture,
 * and opened marks a row resting open. Together they pick one target offset, which
 * animateFloatAsState eases toward. The animated offset moves the content layer, sizes the red
 * background and decides whether the tappable trash button exists. Tapping that button resets the
 * state to closed, then calls onDelete.
 */
package ru.lansalia.app

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

@Composable
internal fun SwipeDeleteContainer(
    onDelete: () -> Unit,
    content: @Composable () -> Unit,
) {
    val actionWidth = 72.dp
    // At a density of 2, the 72 dp become 144 px, which bounds every drag and snap.
    val actionWidthPx = with(LocalDensity.current) { actionWidth.toPx() }
    var dragOffset by remember { mutableStateOf(0f) }
    var dragging by remember { mutableStateOf(false) }
    var opened by remember { mutableStateOf(false) }
    // While dragging, the target is the finger position, and the tween still eases toward each new
    // value. Otherwise the row rests at -actionWidthPx when open or at 0 when closed.
    val targetOffset = when {
        dragging -> dragOffset
        opened -> -actionWidthPx
        else -> 0f
    }
    val animatedOffset by animateFloatAsState(
        targetValue = targetOffset,
        animationSpec = tween(durationMillis = 190),
        label = "FrazoHistorySwipe",
    )

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .drawBehind {
                // Red action background revealed behind the swiped row
                if (animatedOffset < -1f) {
                    // Caps the strip at the action width and anchors it to the right edge, so it
                    // grows leftward as the row moves.
                    val revealed = (-animatedOffset).coerceAtMost(actionWidthPx)
                    drawRoundRect(
                        color = Color(0xFFE95A5A),
                        topLeft = Offset(size.width - revealed, 0f),
                        size = Size(revealed, size.height),
                        cornerRadius = CornerRadius(20.dp.toPx(), 20.dp.toPx()),
                    )
                }
            },
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .graphicsLayer { translationX = animatedOffset }
                .pointerInput(actionWidthPx) {
                    // A drag starts from the resting position, so an open row can be dragged back.
                    // Offsets are clamped to [-actionWidthPx, 0], which blocks swiping right past
                    // closed. On end or cancel, the row opens only beyond 38% of the width; with
                    // 144 px that means below -54.72 px.
                    detectHorizontalDragGestures(
                        onDragStart = {
                            dragging = true
                            dragOffset = if (opened) -actionWidthPx else 0f
                        },
                        onHorizontalDrag = { _, dragAmount ->
                            dragOffset = (dragOffset + dragAmount).coerceIn(-actionWidthPx, 0f)
                        },
                        onDragEnd = {
                            dragging = false
                            opened = dragOffset < -actionWidthPx * 0.38f
                            dragOffset = if (opened) -actionWidthPx else 0f
                        },
                        onDragCancel = {
                            dragging = false
                            opened = dragOffset < -actionWidthPx * 0.38f
                            dragOffset = if (opened) -actionWidthPx else 0f
                        },
                    )
                },
        ) {
            content()
        }

        // The button exists only once the row has moved over 8 px, so a closed row has no hidden
        // tap target.
        if (animatedOffset < -8f) {
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .width(actionWidth)
                    .clickable {
                        // Closing before onDelete lets the row animate shut if it stays composed.
                        opened = false
                        dragOffset = 0f
                        onDelete()
                    },
                contentAlignment = Alignment.Center,
            ) {
                // Trash-can icon
                Canvas(modifier = Modifier.size(28.dp)) {
                    // Shapes are fractions of the 28 dp canvas: the lid bar, the handle above it,
                    // then the outlined body.
                    val stroke = 2.dp.toPx()
                    val iconColor = Color.White.copy(alpha = 0.97f)
                    drawLine(iconColor, Offset(size.width * 0.25f, size.height * 0.29f), Offset(size.width * 0.75f, size.height * 0.29f), stroke, cap = StrokeCap.Round)
                    drawLine(iconColor, Offset(size.width * 0.40f, size.height * 0.20f), Offset(size.width * 0.60f, size.height * 0.20f), stroke, cap = StrokeCap.Round)
                    drawRoundRect(
                        color = iconColor,
                        topLeft = Offset(size.width * 0.32f, size.height * 0.38f),
                        size = Size(size.width * 0.36f, size.height * 0.42f),
                        cornerRadius = CornerRadius(2.dp.toPx(), 2.dp.toPx()),
                        style = Stroke(stroke),
                    )
                    // The ribs use a thinner stroke and sit at 43% and 57% of the width, inside
                    // the body, which spans 32% to 68%.
                    drawLine(iconColor, Offset(size.width * 0.43f, size.height * 0.47f), Offset(size.width * 0.43f, size.height * 0.70f), 1.5.dp.toPx(), cap = StrokeCap.Round)
                    drawLine(iconColor, Offset(size.width * 0.57f, size.height * 0.47f), Offset(size.width * 0.57f, size.height * 0.70f), 1.5.dp.toPx(), cap = StrokeCap.Round)
                }
            }
        }
    }
}
