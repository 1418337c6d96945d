/*
 * Sums the downward distance of a vertical drag in shared state and calls onClose when the gesture
 * ends past 70 pixels. The distance is reset to zero on start, end and cancel.
 */
package ru.lansalia.app

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class SwipeDownToCloseHandler(
    private val swipeDownDistance: MutableState<Float>,
    private val onClose: () -> Unit
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectVerticalDragGestures(
            onDragStart = { swipeDownDistance.value = 0f },
            onDragEnd = {
                // Close once the downward drag has passed the threshold
                if (swipeDownDistance.value > 70f) onClose()
                swipeDownDistance.value = 0f
            },
            onDragCancel = { swipeDownDistance.value = 0f },
            onVerticalDrag = { change, dragAmount ->
                change.consume()
                if (dragAmount > 0f) {
                    // Upward movement is ignored rather than subtracted, so dragging back up after
                    // a long downward pull still closes.
                    swipeDownDistance.value += dragAmount
                }
            }
        )
    }
}
