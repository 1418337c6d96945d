/*
 * Draws the first onboarding page: a full-screen background image with a pair of captioned, tilted
 * cards layered on top.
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
fun FrazoOnboardingPageOne() {
    Box(modifier = Modifier.fillMaxSize()) {
        // Declared first inside the Box so it sits underneath the cards; Crop fills the screen by
        // trimming any overflow, and a null description keeps accessibility services from
        // announcing it.
        Image(
            painter = painterResource(id = R.drawable.voice_ai_background),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )

        FrazoOnboardingCardsLayout(
            topImage = R.drawable.frazo_about_block_01,
            bottomImage = R.drawable.frazo_about_block_02,
            topDescription = "Понимает суть",
            bottomDescription = "Разбирает разговор",
            topRotation = -6f,
            bottomRotation = 5f,
        )
    }
}
