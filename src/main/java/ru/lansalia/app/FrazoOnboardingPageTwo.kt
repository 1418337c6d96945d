/*
 * Draws the second onboarding page with the same background-and-cards arrangement as the first
 * page, using different images and captions.
 */
package ru.lansalia.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource

@Composable
fun FrazoOnboardingPageTwo() {
    Box(modifier = Modifier.fillMaxSize()) {
        Image(
            painter = painterResource(id = R.drawable.voice_ai_background),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )

        // The tilts mirror the first page (top 6, bottom -5 versus -6 and 5), and only the lower
        // card gets a bottomScale of 1.05; the background drawn before this stays underneath.
        FrazoOnboardingCardsLayout(
            topImage = R.drawable.frazo_about_block_03,
            bottomImage = R.drawable.frazo_about_block_04,
            topDescription = "Работает с чем угодно",
            bottomDescription = "Результат всегда под рукой",
            topRotation = 6f,
            bottomRotation = -5f,
            bottomScale = 1.05f,
        )
    }
}
