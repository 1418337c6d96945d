/*
 * Shows a static processing screen over a full-screen background image: a back chevron, a heading,
 * the logo and wordmark, and three status rows, each with a Canvas-drawn icon and a line of text.
 * When autoComplete is true, onComplete fires once four seconds after the screen enters
 * composition; tapping the chevron calls onBack. Row widths and icon sizes follow the clamped
 * width scale, while vertical offsets and font sizes stay fixed in dp and sp.
 */
package ru.lansalia.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Shared by the chevron, the heading and every status line.
 */
private val ProcessingNavy = Color(0xFF051350)
private val ProcessingOnest = FontFamily(Font(R.font.onest_variable, FontWeight.Normal))

@Composable
fun ProcessingScreen(title: String, autoComplete: Boolean = true, onBack: () -> Unit, onComplete: () -> Unit) {
    // Keyed on autoComplete, so the effect restarts if the flag changes, and the pending delay is
    // cancelled if it turns false or the screen leaves composition before four seconds pass.
    LaunchedEffect(autoComplete) { if (autoComplete) { delay(4000); onComplete() } }
    // Layout is designed for a 360dp-wide screen and scaled within limits
    val scale = (LocalConfiguration.current.screenWidthDp / 360f).coerceIn(0.94f, 1.16f)
    Box(Modifier.fillMaxSize()) {
        Image(painterResource(R.drawable.voice_ai_background), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        // Status bar padding makes every offset below count from under the status bar, while the
        // background image above still fills the area behind it.
        Box(Modifier.fillMaxSize().statusBarsPadding()) {
            val interactionSource = remember { MutableInteractionSource() }
            // A 44dp touch box around an 18dp glyph enlarges the tap area; indication is null, so
            // a tap shows no ripple.
            Box(Modifier.align(Alignment.TopStart).offset(x = 18.dp, y = 17.dp).size(44.dp).clickable(interactionSource, indication = null, onClick = onBack), contentAlignment = Alignment.Center) {
                Canvas(Modifier.size(18.dp)) {
                    // The two strokes meet at 28% of the width and mid-height, forming a
                    // left-pointing chevron.
                    drawLine(ProcessingNavy, Offset(size.width * 0.72f, size.height * 0.08f), Offset(size.width * 0.28f, size.height * 0.50f), 2.4.dp.toPx(), cap = StrokeCap.Round)
                    drawLine(ProcessingNavy, Offset(size.width * 0.28f, size.height * 0.50f), Offset(size.width * 0.72f, size.height * 0.92f), 2.4.dp.toPx(), cap = StrokeCap.Round)
                }
            }
            Text("\u041e\u0431\u0440\u0430\u0431\u043e\u0442\u043a\u0430", Modifier.align(Alignment.TopCenter).offset(y = 25.dp), color = ProcessingNavy, fontSize = 23.5.sp, fontWeight = FontWeight.SemiBold, fontFamily = ProcessingOnest, letterSpacing = 0.sp)
            // The logo spans y 150 to 242dp, leaving a 10dp gap above the wordmark at 252dp.
            Image(painterResource(R.drawable.logo_frazo), "FRAZO", Modifier.align(Alignment.TopCenter).offset(y = 150.dp).size(92.dp), contentScale = ContentScale.Fit)
            Image(painterResource(R.drawable.slovo_frazo), "FRAZO", Modifier.align(Alignment.TopCenter).offset(y = 252.dp).size(width = 138.dp, height = 42.dp), contentScale = ContentScale.Fit)

            // At scale 1 each row is 310dp wide; at the 1.16 cap it is about 360dp.
            val lineWidth = 310f * scale
            val iconSize = 34f * scale
            // Unlike the icons, the text size is not multiplied by scale.
            val textSize = 19f

            // Rows sit 60dp apart, at 337, 397 and 457dp.
            Row(Modifier.align(Alignment.TopCenter).offset(y = 337.dp).width(lineWidth.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Canvas(Modifier.size(iconSize.dp)) {
                    // u maps a 34-unit design grid onto the canvas, so one unit is 1dp at scale 1.
                    // The stroke stays 4.5dp whatever the scale.
                    val blue = Color(0xFF168AF5); val stroke = 4.5f.dp.toPx(); val cx = size.width / 2f; val cy = size.height / 2f; val u = size.width / 34f
                    // Each pair is a bar height and an x offset from centre, both in grid units.
                    // The middle bar is 34 units tall and spans the full icon height. The outer
                    // bars are 13 and 11 units tall, centred 13 units to either side.
                    listOf(13f to -13f,24f to -6.5f,34f to 0f,22f to 6.5f,11f to 13f).forEach { (h,x) -> val len=h*u; val dx=cx+x*u; drawLine(blue, Offset(dx,cy-len/2f), Offset(dx,cy+len/2f), stroke, cap=StrokeCap.Round) }
                }
                Spacer(Modifier.width((16f * scale).dp))
                Text("Расшифровываю запись...", color = ProcessingNavy, fontSize = textSize.sp, fontWeight = FontWeight.SemiBold, fontFamily = ProcessingOnest, letterSpacing = 0.sp)
            }

            Row(Modifier.align(Alignment.TopCenter).offset(y = 397.dp).width(lineWidth.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Canvas(Modifier.size(iconSize.dp)) {
                    val blue = Color(0xFF168AF5); val u = size.width / 34f
                    // Outlined sheet from x 4 to 30 and y 2 to 32 in the 34-unit grid, with a
                    // stroke that scales with the icon.
                    drawRoundRect(blue, Offset(4f*u, 2f*u), Size(26f*u, 30f*u), CornerRadius(3f*u), Stroke(3.2f*u))
                    // Three text lines run from x 9 to 25, at y 10, 17 and 24.
                    listOf(10f, 17f, 24f).forEach { y -> drawLine(blue, Offset(9f*u, y*u), Offset(25f*u, y*u), 2.8f*u, cap=StrokeCap.Round) }
                }
                Spacer(Modifier.width((16f * scale).dp))
                Text("Выделяю главное...", color = ProcessingNavy, fontSize = textSize.sp, fontWeight = FontWeight.SemiBold, fontFamily = ProcessingOnest, letterSpacing = 0.sp)
            }

            Row(Modifier.align(Alignment.TopCenter).offset(y = 457.dp).width(lineWidth.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // A filled blue square holds a white check drawn on a 22-unit grid, from (3,11)
                // down to (9,17) and then up to (19,5).
                Box(Modifier.size(iconSize.dp).background(Color(0xFF168AF5), RoundedCornerShape((6f * scale).dp)), contentAlignment = Alignment.Center) { Canvas(Modifier.size((22f * scale).dp)) { val u = size.width / 22f; val check = 3.4f*u; drawLine(Color.White, Offset(3f*u, 11f*u), Offset(9f*u, 17f*u), check, cap=StrokeCap.Round); drawLine(Color.White, Offset(9f*u, 17f*u), Offset(19f*u, 5f*u), check, cap=StrokeCap.Round) } }
                Spacer(Modifier.width((16f * scale).dp))
                Text("Ищу задачи и просьбы...", color = ProcessingNavy, fontSize = textSize.sp, fontWeight = FontWeight.SemiBold, fontFamily = ProcessingOnest, letterSpacing = 0.sp)
            }

        }
    }
}
