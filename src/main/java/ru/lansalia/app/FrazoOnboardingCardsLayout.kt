/*
 * Shows two onboarding card images around the vertical centre of the area left between the status
 * and navigation bars, one pushed up and one pushed down by the same distance. That distance
 * shrinks on short screens. Each card spans nearly the full width and is then scaled and tilted by
 * the caller's values.
 */
package ru.lansalia.app

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

@Composable
fun FrazoOnboardingCardsLayout(
    @DrawableRes topImage: Int,
    @DrawableRes bottomImage: Int,
    topDescription: String,
    bottomDescription: String,
    topRotation: Float,
    bottomRotation: Float,
    topScale: Float = 1f,
    bottomScale: Float = 1f,
) {
    // The insets padding is applied before the content, so maxHeight is measured without the
    // system bars.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        // For example, 500dp gives 0.862, so the offset is about 103dp; 400dp clamps to 0.78 and
        // 700dp clamps to 1.
        val heightScale = (maxHeight.value / 580f).coerceIn(0.78f, 1f)
        val cardsVerticalOffset = 120.dp * heightScale

        // Scale and rotate come after the offset and width, so they change only how the card is
        // drawn and not the layout; enlarged or tilted cards can overlap without moving each
        // other.
        Image(
            painter = painterResource(topImage),
            contentDescription = topDescription,
            modifier = Modifier
                .align(Alignment.Center)
                .offset(y = -cardsVerticalOffset)
                .fillMaxWidth(0.995f)
                .scale(topScale)
                .rotate(topRotation),
            contentScale = ContentScale.FillWidth,
        )

        Image(
            painter = painterResource(bottomImage),
            contentDescription = bottomDescription,
            modifier = Modifier
                .align(Alignment.Center)
                .offset(y = cardsVerticalOffset)
                .fillMaxWidth(0.995f)
                .scale(bottomScale)
                .rotate(bottomRotation),
            contentScale = ContentScale.FillWidth,
        )
    }
}
