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
        // Decorative: a null description hides it from accessibility, and Crop fills the screen
        // without stretching, trimming the edges.
        Image(
            painter = painterResource(id = R.drawable.voice_ai_background),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )

        // Rotations are the negatives of page one's, -6/5 becoming 6/-5; only here is the second
        // card given 1.05 scale.
        FrazoOnboardingCardsLayout(
            primaryAsset = R.drawable.frazo_about_block_03,
            secondaryAsset = R.drawable.frazo_about_block_04,
            primaryTitle = "Работает с чем угодно",
            primarySecondaryText = "Результат всегда под рукой",
            primaryRotation = 6f,
            secondaryRotation = -5f,
            secondaryScale = 1.05f,
        )
    }
}
