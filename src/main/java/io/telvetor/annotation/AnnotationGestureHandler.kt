/*
 * Turns two-finger gestures into pan and zoom of the annotation view while leaving single-finger
 * touches for other handlers. Each gesture is watched on the Initial pass and the first down is
 * not consumed. Once two pointers are pressed, every later event in that gesture scales the view,
 * shifts the offset, clears both drag endpoints and is consumed, so later passes never see it. The
 * loop ends when no pointer is still pressed.
 */
package io.telvetor.annotation

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler

internal fun annotationGestureHandler(
    viewScale: MutableState<Float>,
    viewOffset: MutableState<Offset>,
    dragStart: MutableState<Offset?>,
    dragEnd: MutableState<Offset?>,
): PointerInputEventHandler = PointerInputEventHandler {
    awaitEachGesture {
        // Wait for the first finger-down without consuming it.
        awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        // Once a second finger has gone down, the rest of the gesture is pan/zoom.
        var isPinching = false
        do {
            // Observe pointers on the Initial pass to detect a pinch.
            val event = awaitPointerEvent(pass = PointerEventPass.Initial)
            // The flag is never reset within a gesture, so after one finger lifts, the remaining
            // finger keeps panning instead of starting a drag.
            val pressedCount = event.changes.count { it.pressed }
            if (pressedCount >= 2) {
                isPinching = true
            }
            if (isPinching) {
                val zoom = event.calculateZoom()
                val pan = event.calculatePan()
                // Zoom multiplies the current scale and is clamped; for example, 4.5 × 1.2 = 5.4
                // is held at 5.
                viewScale.value = (viewScale.value * zoom).coerceIn(0.5f, 5f)
                viewOffset.value = viewOffset.value + pan
                // Dropping both endpoints discards any single-finger drag that was in progress
                // when the second finger landed.
                dragStart.value = null
                dragEnd.value = null
                event.changes.forEach { it.consume() }
            }
        } while (event.changes.any { it.pressed })
    }
}
