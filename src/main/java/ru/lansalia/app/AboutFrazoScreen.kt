/*
 * Draws a full-screen about page: a cropped background image, a scrolling column of four
 * full-width picture blocks, and a tappable back arrow in the top-left corner. The arrow box is
 * declared after the column in the same Box, so it is drawn on top and stays fixed while the
 * blocks scroll beneath it. Tapping it only calls onBackClick.
 */
package ru.lansalia.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * onBackClick defaults to an empty lambda, so a caller that omits it gets an arrow that does
 * nothing.
 */
@Composable
fun AboutFrazoScreen(
    onBackClick: () -> Unit = {}
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // A null contentDescription marks the background as decorative. Crop fills the screen and
        // trims any overflow instead of leaving empty bands.
        Image(
            painter = painterResource(R.drawable.voice_ai_background),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )

        // The padding comes after verticalScroll, so it scrolls with the blocks. Its 52 dp top
        // keeps the first block below the back arrow, which ends at 4 + 44 = 48 dp.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(
                    start = 6.dp,
                    top = 52.dp,
                    end = 6.dp,
                    bottom = 24.dp
                )
        ) {
            // FillWidth scales each picture to the column width, which is the screen width minus
            // 12 dp, and takes its height from the picture's aspect ratio.
            Image(
                painter = painterResource(R.drawable.frazo_about_block_01),
                contentDescription = "Понимает суть",
                modifier = Modifier.fillMaxWidth(),
                contentScale = ContentScale.FillWidth
            )

            Spacer(modifier = Modifier.height(6.dp))

            Image(
                painter = painterResource(R.drawable.frazo_about_block_02),
                contentDescription = "Разбирает разговор",
                modifier = Modifier.fillMaxWidth(),
                contentScale = ContentScale.FillWidth
            )

            Spacer(modifier = Modifier.height(6.dp))

            Image(
                painter = painterResource(R.drawable.frazo_about_block_03),
                contentDescription = "Работает с чем угодно",
                modifier = Modifier.fillMaxWidth(),
                contentScale = ContentScale.FillWidth
            )

            Spacer(modifier = Modifier.height(6.dp))

            Image(
                painter = painterResource(R.drawable.frazo_about_block_04),
                contentDescription = "Результат всегда под рукой",
                modifier = Modifier.fillMaxWidth(),
                contentScale = ContentScale.FillWidth
            )
        }

        // remember keeps one interaction source across recompositions. It is paired with
        // indication = null, so a tap shows no ripple.
        val backInteractionSource = remember { MutableInteractionSource() }

        // The padding comes before size, so the 44 dp square sits 14 dp in from the start edge and
        // 4 dp below the status bar. clickable comes after size, so only that square takes taps.
        Box(
            modifier = Modifier
                .statusBarsPadding()
                .padding(
                    start = 14.dp,
                    top = 4.dp,
                    end = 0.dp,
                    bottom = 0.dp
                )
                .size(44.dp)
                .clickable(
                    interactionSource = backInteractionSource,
                    indication = null,
                    onClick = onBackClick
                ),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "‹",
                color = Color(0xFF051350),
                fontSize = 38.sp
            )
        }
    }
}
