package ru.lansalia.app

import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp

@Composable
private fun NavIcon(modifier: Modifier, type: NavType, color: Color) {
    Canvas(modifier) {
        // Stroke width is 8.5% of the canvas width, so lines scale with the icon: a 24px-wide
        // canvas gives about 2.04px.
        val stroke = this.size.width * 0.085f
        when (type) {
            NavType.Home -> {
                // Inside apply the receiver is the Path, so this@Canvas is needed to read the
                // DrawScope size. Points are fractions of width and height, so a non-square canvas
                // stretches the shape.
                val path = Path().apply {
                    moveTo(this@Canvas.size.width * 0.13f, this@Canvas.size.height * 0.48f)
                    lineTo(this@Canvas.size.width * 0.50f, this@Canvas.size.height * 0.16f)
                    lineTo(this@Canvas.size.width * 0.87f, this@Canvas.size.height * 0.48f)
                    lineTo(this@Canvas.size.width * 0.79f, this@Canvas.size.height * 0.48f)
                    lineTo(this@Canvas.size.width * 0.79f, this@Canvas.size.height * 0.86f)
                    lineTo(this@Canvas.size.width * 0.58f, this@Canvas.size.height * 0.86f)
                    lineTo(this@Canvas.size.width * 0.58f, this@Canvas.size.height * 0.60f)
                    lineTo(this@Canvas.size.width * 0.42f, this@Canvas.size.height * 0.60f)
                    lineTo(this@Canvas.size.width * 0.42f, this@Canvas.size.height * 0.86f)
                    lineTo(this@Canvas.size.width * 0.21f, this@Canvas.size.height * 0.86f)
                    lineTo(this@Canvas.size.width * 0.21f, this@Canvas.size.height * 0.48f)
                    close()
                }
                // No style is given here, so the house is filled, while the other icons are drawn
                // as outlines.
                drawPath(path, color)
            }
            NavType.History -> {
                // The radius comes from the width only, so the ring stays round on a non-square
                // canvas. Both hands start at the ring's centre.
                drawCircle(color = color, radius = this.size.width * 0.34f, center = Offset(this.size.width * 0.50f, this.size.height * 0.52f), style = Stroke(width = stroke))
                drawLine(color, Offset(this.size.width * 0.50f, this.size.height * 0.52f), Offset(this.size.width * 0.50f, this.size.height * 0.30f), stroke, StrokeCap.Round)
                drawLine(color, Offset(this.size.width * 0.50f, this.size.height * 0.52f), Offset(this.size.width * 0.66f, this.size.height * 0.61f), stroke, StrokeCap.Round)
            }
            NavType.Crown -> {
                val path = Path().apply {
                    moveTo(this@Canvas.size.width * 0.10f, this@Canvas.size.height * 0.31f)
                    lineTo(this@Canvas.size.width * 0.29f, this@Canvas.size.height * 0.57f)
                    lineTo(this@Canvas.size.width * 0.50f, this@Canvas.size.height * 0.19f)
                    lineTo(this@Canvas.size.width * 0.71f, this@Canvas.size.height * 0.57f)
                    lineTo(this@Canvas.size.width * 0.90f, this@Canvas.size.height * 0.31f)
                    lineTo(this@Canvas.size.width * 0.79f, this@Canvas.size.height * 0.82f)
                    lineTo(this@Canvas.size.width * 0.21f, this@Canvas.size.height * 0.82f)
                    close()
                }
                drawPath(path, color, style = Stroke(width = stroke, cap = StrokeCap.Round))
            }
            NavType.Profile -> {
                drawCircle(color = color, radius = this.size.width * 0.16f, center = Offset(this.size.width * 0.50f, this.size.height * 0.30f), style = Stroke(width = stroke))
                // Angles run clockwise from three o'clock, so 195° plus a 150° sweep ends at 345°
                // and is centred on 270°, the top of the oval.
                drawArc(color = color, startAngle = 195f, sweepAngle = 150f, useCenter = false, topLeft = Offset(this.size.width * 0.18f, this.size.height * 0.48f), size = Size(this.size.width * 0.64f, this.size.height * 0.45f), style = Stroke(width = stroke, cap = StrokeCap.Round))
            }
        }
    }
}

private fun setFrazoText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setFrazoUri(state: MutableState<Uri?>, value: Uri?) {
    state.value = value
}

/**
 * Returns the raw number of dp, not pixels.
 */
private fun readFrazoDp(state: State<Dp>): Float = state.value.value

private fun setOrbValue(state: MutableIntState, value: Int) {
    state.intValue = value
}
