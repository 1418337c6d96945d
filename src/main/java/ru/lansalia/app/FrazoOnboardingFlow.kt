/*
 * Shows a four-page swipeable onboarding in which pages 0 to 2 are fixed onboarding screens and
 * page 3 renders the caller's home content. One pager state drives both the page content and a dot
 * indicator laid over the bottom of the pager. Once the user settles on page 3, an effect waits
 * 180 ms and then calls onFinished.
 */
package ru.lansalia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
@Composable
fun FrazoOnboardingFlow(
    homeContent: @Composable () -> Unit,
    onFinished: () -> Unit,
) {
    // The count of 4 must match the when branches below and repeat(4) in the indicator.
    val pagerState = rememberPagerState(initialPage = 0, pageCount = { 4 })

    // Once the last page has settled, finish onboarding after a short pause.
    LaunchedEffect(pagerState.currentPage, pagerState.isScrollInProgress) {
        // currentPage can switch mid-drag, so the scroll check holds off onFinished until the
        // pager settles; renewed scrolling restarts the effect and cancels a pending delay.
        if (pagerState.currentPage == 3 && !pagerState.isScrollInProgress) {
            delay(180)
            onFinished()
        }
    }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize(),
        ) { page ->
            when (page) {
                0 -> FrazoIntroScreen()
                1 -> FrazoOnboardingPageOne()
                2 -> FrazoOnboardingPageTwo()
                // The home content is already on screen when onFinished runs.
                3 -> homeContent()
            }
        }

        // The dots are hidden once page 3 becomes current.
        if (pagerState.currentPage < 3) {
            Row(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(bottom = 22.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The active dot is 18 dp wide and the others are 8 dp, so on page 1 only the
                // second dot is widened.
                repeat(4) { index ->
                    val active = pagerState.currentPage == index
                    Box(
                        modifier = Modifier
                            .width(if (active) 18.dp else 8.dp)
                            .height(8.dp)
                            .background(
                                color = if (active) Color(0xFF087CFF) else Color(0xFF8798B5).copy(alpha = 0.38f),
                                shape = RoundedCornerShape(50),
                            ),
                    )
                    // The spacer goes only between dots, so 4 dots get 3 gaps.
                    if (index < 3) {
                        Box(modifier = Modifier.width(8.dp))
                    }
                }
            }
        }
    }
}
