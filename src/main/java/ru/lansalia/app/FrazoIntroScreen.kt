/*
 * Draws a full-screen intro with a cropped background image and a centred column holding a logo, a
 * name image and a tagline. All sizes come from a single scale factor derived from the screen
 * size, so the group shrinks on small screens but never grows past its base size.
 */
package ru.lansalia.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.min

@Composable
fun FrazoIntroScreen() {
    val configuration = LocalConfiguration.current
    // Takes the tighter of the width and height ratios against a 360x640 dp base, clamped to
    // 0.80–1.00; for example, 320x640 gives min(0.889, 1.0) = 0.889, and 300x500 gives 0.781,
    // which is raised to 0.80.
    val scale = min(configuration.screenWidthDp / 360f, configuration.screenHeightDp / 640f)
        .coerceIn(0.80f, 1.00f)

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Drawn first so it sits behind the column, and it has no insets, so it also extends under
        // the system bars.
        Image(
            painter = painterResource(id = R.drawable.voice_ai_background),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )

        // Only the foreground content is inset from the status and navigation bars.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // This weight of 1 and the bottom weight of 1.1 share the leftover height, so the top
            // gets about 48% of it and the group sits slightly above centre.
            Spacer(modifier = Modifier.weight(1f))

            Image(
                painter = painterResource(id = R.drawable.frazo_intro_logo),
                contentDescription = "FRAZO logo",
                modifier = Modifier.size((190f * scale).dp),
                contentScale = ContentScale.Fit,
            )

            Spacer(modifier = Modifier.height((18f * scale).dp))

            Image(
                painter = painterResource(id = R.drawable.frazo_intro_name),
                contentDescription = "FRAZO",
                modifier = Modifier.width((235f * scale).dp),
                contentScale = ContentScale.Fit,
            )

            Spacer(modifier = Modifier.height((22f * scale).dp))

            // The font size and line height use the same factor, so at 0.80 they become 16sp and
            // 20.8sp.
            Text(
                text = "Голосовые в текст и смысл",
                color = Color(0xFF5F7395),
                fontSize = (20f * scale).sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                lineHeight = (26f * scale).sp,
            )

            Spacer(modifier = Modifier.weight(1.1f))
        }
    }
}
