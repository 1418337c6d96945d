/*
 * Draws the subscription screen with Jetpack Compose: a cropped background, a pinned header, a
 * pinned card that shows remaining minutes as a progress bar, and a scrolling column with the plan
 * cards and an add-on minutes shop, all under a bottom navigation bar. Purchases leave the screen
 * only through onPurchaseRequest, either as a plan id or as "minutes:<n>" built from the add-on
 * counter. The pinned card reports its bottom edge in root pixels during layout. The list uses
 * that edge as its top padding, and a paid plan card that opens its details reports its own bottom
 * edge, so a LaunchedEffect scrolls it toward the pinned card. The add-on section keeps its
 * counter and dialog flag in remembered MutableState handled by small top-level helpers. Its hint
 * dialog can open the Pro card by bumping an integer signal that the Pro row watches.
 */
package ru.lansalia.app

import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates
import android.util.Log
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.zIndex
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.ui.window.Dialog

/**
 * Every Text in this file uses this family and passes its own fontWeight alongside it.
 */
private val SubscriptionOnest = FontFamily(Font(R.font.onest_variable, FontWeight.Normal))
/**
 * Base colour for headings and values; secondary text uses it with a lower alpha through copy.
 */
private val SubscriptionNavy = Color(0xFF051350)
// Cream fill under the Pro card of ExpandablePlanRowRadio.
private val PremiumCream = Color(0xFFFFF7DE)
/**
 * Takes usage as nullable: null shows the loading label, dashes and an empty bar, and a non-null
 * value fills them. Every navigation and purchase callback defaults to a no-op, so the screen can
 * be composed without wiring.
 */
@Composable
fun SubscriptionScreen(
    usage: FrazoUsage? = null,
    onHomeClick: () -> Unit = {},
    onHistoryClick: () -> Unit = {},
    onProfileClick: () -> Unit = {},
    onPurchaseRequest: (String) -> Unit = {},
) {
    // Read from the composition local, so a configuration change such as rotation recomposes the
    // screen with new scale factors.
    val config = LocalConfiguration.current
    // Scale factors relative to a 360x640 dp baseline, clamped to a narrow range.
    val scaleW = (config.screenWidthDp / 360f).coerceIn(0.94f, 1.16f)
    // Height scaling never drops below 1.0, so vertical offsets only grow. For example, a 800 dp
    // tall screen gives 800 / 640 = 1.25, which is clamped to 1.18.
    val scaleH = (config.screenHeightDp / 640f).coerceIn(1.0f, 1.18f)
    // Without usage, remainingMin is 0.0, which keeps the fraction below at zero.
    val remainingMin = usage?.availableMinutes ?: 0.0
    // An included amount of zero or less counts as no total at all, so the fraction below never
    // divides by zero.
    val totalMin = usage
        ?.includedPlanMinutes
        ?.takeIf { it > 0.0 }
        ?: 0.0
    // The dash stands in for both labels until usage arrives; the row text below switches to a
    // loading label in that case anyway.
    val remainingLabel = if (usage != null) usage.availableMinutes.formatFrazoMinutes() else "—"
    val totalLabel = if (usage != null) totalMin.formatFrazoMinutes() else "—"
    // Worked values: 45 of 60 minutes gives 0.75, 90 of 60 gives 1.5 and is clamped to 1, and a
    // negative remainder is clamped to 0.
    val progressFraction = if (usage != null && totalMin > 0.0) {
        (remainingMin / totalMin).toFloat().coerceIn(0f, 1f)
    } else {
        0f
    }
    // A counter rather than a boolean: every increment is a new key for the Pro row's
    // LaunchedEffect, so each request from the hint dialog reaches the row again. The initial 0
    // opens nothing.
    var proExpandSignal by remember { mutableStateOf(0) }

    // Shared by the list's verticalScroll and the auto-scroll effect below, which reads its value
    // and maxValue.
    val scrollState = rememberScrollState()
    val density = LocalDensity.current
    // 10 dp converted to pixels for the current density; at a density of 3 it is 30 px. It is the
    // gap kept below the pinned card's measured bottom when a plan card is scrolled up.
    val blueCardBottomOverlapPx = with(density) { 10.dp.toPx() }
    // Written by the pinned card's onGloballyPositioned during layout and read during composition.
    // Each new measurement therefore recomposes the screen and restarts the effect. A value of 0
    // means the card has not been measured yet.
    var remainingCardBottomPx by remember { mutableStateOf(0f) }
    // A pending scroll request in root pixels; null means there is none. Either paid row's
    // onExpand sets it to that row's stored bottom edge.
    var requestedCardTopPx by remember { mutableStateOf<Float?>(null) }

    // Прокручивает тарифы так, чтобы запрошенная карточка встала под синей карточкой с отступом.
    LaunchedEffect(requestedCardTopPx, remainingCardBottomPx) {
        // The effect is keyed on both values. A new request or a new measurement of the pinned
        // card cancels a pass that is running and starts a new one, and the early returns keep a
        // pass with no request from moving the list.
        val cardTop = requestedCardTopPx ?: return@LaunchedEffect
        // Нижняя граница синей карточки ещё не измерена.
        if (remainingCardBottomPx <= 0f) return@LaunchedEffect

        // scrollState.value and maxValue are read only after this pause, so they reflect layout
        // once the tapped card has started to expand. A key change during the wait cancels the
        // pass before it scrolls.
        delay(40)

        // Worked example: the scroll is at 100, the requested edge at 900 px, the pinned card's
        // bottom at 400 px and the gap at 30 px. The target is 430, delta is 470 and the new
        // scroll is 570, unless maxValue is lower.
        val targetRemainingBottom = remainingCardBottomPx + blueCardBottomOverlapPx
        val delta = cardTop - targetRemainingBottom
        // toInt drops the fractional pixel, and the clamp keeps the target between the top of the
        // list and its current maximum.
        val newScroll = (scrollState.value + delta.toInt()).coerceIn(0, scrollState.maxValue)
        scrollState.animateScrollTo(
            newScroll,
            animationSpec = tween(durationMillis = 280),
        )
        // Clearing the request lets a later tap that reports the same edge count as a new key. It
        // also relaunches the effect, which then returns at its first line. A pass cancelled
        // before this point leaves the request in place for the pass that restarts.
        requestedCardTopPx = null
    }

    // Sizes scale with width. A 412 dp wide screen gives scaleW 412 / 360 ≈ 1.144 and a logo of
    // about 66.4 dp, while a 320 dp screen is clamped to 0.94 and gives about 54.5 dp.
    val logoWordmarkGap = (14f * scaleW).dp
    val logoSize = (58f * scaleW).dp
    val wordmarkWidth = (180f * scaleW).dp
    val wordmarkHeight = (44f * scaleW).dp
    val sideMargin = (22f * scaleW).dp
    val cardPad = (17f * scaleW).dp
    val innerGap = (14f * scaleW).dp
    val groupGap = (28f * scaleW).dp
    val cardHMargin = (16f * scaleW).dp

    // Children are drawn in order, each above the previous one: the background, the header, the
    // pinned card, the scrolling list and then the navigation bar.
    Box(
        modifier = Modifier
            .fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Crop fills the whole box and may cut the image's edges. The image is decorative, so it
        // has no content description.
        Image(
            painter = painterResource(R.drawable.voice_ai_background),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )

        // The header is outside the scroll container, so it stays put while the plans scroll.
        Column(
            modifier = Modifier
                .statusBarsPadding()
                .fillMaxWidth()
                .padding(start = sideMargin, top = (18f * scaleW).dp, end = sideMargin),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Image(
                    painter = painterResource(R.drawable.logo_frazo),
                    contentDescription = "FRAZO logo",
                    modifier = Modifier.size(logoSize),
                    contentScale = ContentScale.Fit,
                )
                Spacer(Modifier.width(logoWordmarkGap))
                Image(
                    painter = painterResource(R.drawable.slovo_frazo),
                    contentDescription = "FRAZO",
                    modifier = Modifier
                        .width(wordmarkWidth)
                        .height(wordmarkHeight),
                    contentScale = ContentScale.Fit,
                )
            }
            Spacer(Modifier.height((9f * scaleW).dp))
            // Limited to one line, so at larger scales the tail of the sentence is cut rather than
            // wrapped.
            Text(
                text = "Больше возможностей для ваших записей",
                modifier = Modifier.fillMaxWidth(),
                color = SubscriptionNavy.copy(alpha = 0.74f),
                fontSize = (13f * scaleW).sp,
                fontWeight = FontWeight.Medium,
                fontFamily = SubscriptionOnest,
                textAlign = TextAlign.Center,
                lineHeight = 17.sp,
                maxLines = 1,
            )
        }

        // Positioned by a fixed offset of 122 × scaleH dp below the status bar, not after the
        // header. Because onGloballyPositioned comes after the final padding, the measured bottom
        // is that of the content area, innerGap above the card's drawn edge, and positionInRoot
        // already includes the status bar padding and the offset.
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .statusBarsPadding()
                .offset(y = (122f * scaleH).dp)
                .fillMaxWidth()
                .padding(horizontal = cardHMargin)
                .shadow(
                    elevation = 7.dp,
                    shape = RoundedCornerShape(20.dp),
                    clip = false,
                )
                .background(
                    brush = Brush.linearGradient(
                        colors = listOf(
                            Color(0xFFF8FCFF).copy(alpha = 0.96f),
                            Color(0xFFEEF8FF).copy(alpha = 0.96f),
                            Color(0xFFE6F4FF).copy(alpha = 0.96f),
                        ),
                    ),
                    shape = RoundedCornerShape(20.dp),
                )
                .border(
                    1.dp,
                    Color.White.copy(alpha = 0.55f),
                    RoundedCornerShape(20.dp),
                )
                .padding(start = cardPad, top = innerGap, end = cardPad, bottom = innerGap)
                .onGloballyPositioned { coordinates ->
                    remainingCardBottomPx = coordinates.size.height + coordinates.positionInRoot().y
                },
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(
                    text = "Осталось минут",
                    color = SubscriptionNavy.copy(alpha = 0.72f),
                    fontSize = (15f * scaleW).sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = SubscriptionOnest,
                )
                Spacer(Modifier.weight(1f))
                // Falls back to the loading text while usage is null. Its font size reuses
                // innerGap's number, so it is 14 × scaleW sp, for example 14 sp at scale 1.
                Text(
                    text = if (usage != null) "$remainingLabel из $totalLabel" else "Загрузка…",
                    color = SubscriptionNavy.copy(alpha = 0.58f),
                    fontSize = (innerGap.value).sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = SubscriptionOnest,
                )
            }
            Spacer(Modifier.height((10f * scaleW).dp))
            val trackH = (7f * scaleW).dp
            // The track draws the full width; the fill inside it draws a share of that width.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(trackH)
                    .background(
                        Color(0xFFD7E8F4),
                        RoundedCornerShape(10.dp),
                    ),
            ) {
                // fillMaxWidth takes the clamped fraction. At 0 the fill has no width, and at 1 it
                // covers the track.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(progressFraction)
                        .height(trackH)
                        .background(
                            brush = Brush.horizontalGradient(
                                colors = listOf(
                                    Color(0xFF168AF5),
                                    Color(0xFF42B8FF),
                                ),
                            ),
                            shape = RoundedCornerShape(10.dp),
                        ),
                )
            }
        }

        // Прокручиваемый список тарифов начинается под синей карточкой.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    start = cardHMargin,
                    top = if (remainingCardBottomPx > 0f) {
                        // The measured pixel edge is converted to dp and groupGap is added. Until
                        // the first measurement, 220 × scaleH dp is used. Because this padding
                        // comes before verticalScroll, the scroll viewport itself starts below the
                        // pinned card and content scrolled above it is clipped there.
                        with(density) { remainingCardBottomPx.toDp() } + groupGap
                    } else {
                        (220f * scaleH).dp
                    },
                    end = cardHMargin,
                    bottom = (112f * scaleW).dp,
                )
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.spacedBy(groupGap),
            horizontalAlignment = Alignment.Start,
        ) {
            // The free plan takes no callbacks; it is display only.
            FreePlanRow()
            // Selecting sends the basic plan's id, and opening the details stores a scroll request
            // with this card's bottom edge.
            ExpandablePlanRow(
                title = "FRAZO",
                price = "249 ₽",
                priceSuffix = "/ мес",
                previewFeatures = listOf(
                    "60 минут",
                    "История 30 дней",
                ),
                details = listOf(
                    "60 минут каждый месяц",
                    "Записи и файлы до 30 минут",
                    "История 30 дней",
                    "Полный ИИ-разбор записи",
                    "Задачи и ключевые моменты",
                    "Что от меня хотят",
                    "Варианты ответа",
                    "Экспорт без ограничений: TXT, DOCX",
                ),
                pro = false,
                onSelect = { onPurchaseRequest("frazo") },
                onExpand = { requestedCardTopPx = it },
            )
            // Also receives the expand signal from the hint dialog. That path only sets the row's
            // flag and does not call onExpand, so it opens the row without an auto-scroll.
            ExpandablePlanRow(
                title = "FRAZO Pro",
                price = "799 ₽",
                priceSuffix = "/ мес",
                previewFeatures = listOf(
                    "300 минут",
                    "Файл до 2 часов",
                ),
                details = listOf(
                    "Всё из тарифа FRAZO",
                    "300 минут каждый месяц",
                    "Записи и файлы до 2 часов",
                    "История на период подписки",
                    "Разделение по спикерам",
                    "Обработка нескольких файлов",
                    "Приоритетная обработка",
                    "Экспорт без ограничений: TXT, DOCX, PDF, JPG, SRT",
                ),
                pro = true,
                forceExpandSignal = proExpandSignal,
                onSelect = { onPurchaseRequest("pro") },
                onExpand = { requestedCardTopPx = it },
            )
            // Plans are requested by plain product ids. The add-on id is built by
            // subscriptionScreenSelectMinutes from the chosen minutes.
            AddOnMinutesSection(
                onShowPro = { proExpandSignal += 1 },
                onBuyMinutes = { minutes ->
                    subscriptionScreenSelectMinutes(onPurchaseRequest, minutes)
                },
            )
            // Extra room after the add-on section at the end of the scroll content.
            Spacer(Modifier.height(14.dp))
        }
        // Drawn last, so it sits over the list. The list's bottom padding of 112 × scaleW dp ends
        // the viewport above it. The crown item is shown as selected, and its click does nothing
        // on this screen.
        BottomNavigationBar(
            modifier = Modifier.align(Alignment.BottomCenter),
            selectedType = NavType.Crown,
            onHomeClick = onHomeClick,
            onHistoryClick = onHistoryClick,
            onCrownClick = {},
            onProfileClick = onProfileClick,
        )
    }
}

// Callbacks used by the subscription screen's layout and its click handlers.

internal fun subscriptionScreenEmptyAction1(): Unit {
}

internal fun subscriptionScreenEmptyAction2(): Unit {
}

internal fun subscriptionScreenEmptyAction3(): Unit {
}

internal fun subscriptionScreenTextChanged(it: String): Unit {
}

// Stores the bottom edge of the placed element in root coordinates.
internal fun storeBottomInRoot(state: MutableState<Float>, coordinates: LayoutCoordinates): Unit {
    // In root pixels: the top y plus the height. It is called on each placement, so scrolling the
    // card updates the stored value as well.
    state.value = coordinates.positionInRoot().y + coordinates.size.height
}

/**
 * Sends the same basic plan id that the screen's own select lambda sends.
 */
internal fun subscriptionScreenSelectFrazo(onSelect: (String) -> Unit): Unit {
    onSelect("frazo")
}

internal fun subscriptionScreenSliderValue1(value: Float): Unit {
}

/**
 * Sends "pro", the same id the screen's Pro row sends.
 */
internal fun subscriptionScreenSelectPro(onSelect: (String) -> Unit): Unit {
    onSelect("pro")
}

internal fun subscriptionScreenSliderValue2(value: Float): Unit {
}

internal fun subscriptionScreenIncrement(state: MutableState<Int>): Unit {
    // Reads, then writes one more; each call bumps the counter by 1, as the screen does with its
    // own expand signal.
    state.value = state.value + 1
}

internal fun subscriptionScreenSelectMinutes(onSelect: (String) -> Unit, minutes: Int): Unit {
    // Builds the add-on id from the count; 180 minutes becomes "minutes:180".
    onSelect("minutes:$minutes")
}

internal fun subscriptionScreenEmptyAction4(): Unit {
}

/**
 * A static card with no click handlers. The badge on the right is a label rather than a button,
 * and its features use the non-Pro check colour.
 */
@Composable
private fun FreePlanRow() {
    val shape = RoundedCornerShape(20.dp)
    Column(
        Modifier.fillMaxWidth()
            .shadow(7.dp, shape, clip = false)
            .background(
                Brush.linearGradient(
                    listOf(
                        Color(0xFFF8FCFF).copy(alpha = 0.96f),
                        Color(0xFFEEF8FF).copy(alpha = 0.96f),
                        Color(0xFFE6F4FF).copy(alpha = 0.96f),
                    )
                ),
                shape,
            )
            .border(1.dp, Color.White.copy(alpha = 0.75f), shape)
            .padding(horizontal = 16.dp, vertical = 13.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Бесплатно",
                fontSize = 20.2.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = SubscriptionOnest,
                color = SubscriptionNavy,
            )
            Spacer(Modifier.weight(1f))
            Text(
                "30 мин",
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = SubscriptionOnest,
                color = SubscriptionNavy.copy(alpha = 0.76f),
            )
        }
        Spacer(Modifier.height(9.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                PlanFeature("История 7 дней", false)
                PlanFeature("1 экспорт TXT", false)
            }
            Spacer(Modifier.width(12.dp))
            Box(
                modifier = Modifier
                    .height(38.dp)
                    .background(
                        Color(0xFFDCEAF4).copy(alpha = 0.72f),
                        RoundedCornerShape(17.dp),
                    )
                    .padding(horizontal = 18.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "Текущий",
                    fontSize = 14.6.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = SubscriptionOnest,
                    color = SubscriptionNavy.copy(alpha = 0.52f),
                )
            }
        }
    }
}

@Composable
private fun ExpandablePlanRowRadio(
    name: String,
    tagline: String,
    price: String,
    suffix: String,
    features: List<String>,
    selected: Boolean,
    elevated: Boolean,
    entrance: Float,
    onSelect: () -> Unit,
    onRowClick: () -> Unit = {},
    onFeaturesExpanded: (Float) -> Unit = {},
) {
    val isPro = name == "FRAZO Pro"
    var expanded by remember { mutableStateOf(false) }
    var rowY by remember { mutableStateOf(0f) }
    val accent = when {
        isPro -> Color(0xFF0043CE)
        selected -> Color(0xFF5BA9FF)
        else -> Color.Black.copy(alpha = 0.14f)
    }
    val pulse = rememberInfiniteTransition(label = "proPlanGlow")
    val proGlowAlpha by pulse.animateFloat(
        initialValue = 0.45f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1600), RepeatMode.Reverse),
        label = "proPlanGlowAlpha",
    )

    Column(
        modifier = Modifier
            .fillMaxWidth()
            // Remembers the row's vertical position so it can be reported when the features open.
            .onGloballyPositioned { rowY = it.positionInRoot().y }
            .padding(horizontal = 24.dp)
            .offset(y = ((1f - entrance) * 8f).dp)
            .scale(if (selected) 1.012f else 1f)
            .shadow(
                if (isPro) 22.dp else 18.dp,
                RoundedCornerShape(18.dp),
                clip = false,
                ambientColor = if (isPro || selected) Color(0xFF2D7CFF).copy(alpha = 0.16f) else Color.Black.copy(alpha = 0.06f),
                spotColor = if (isPro || selected) Color(0xFF2D7CFF).copy(alpha = 0.20f) else Color.White.copy(alpha = if (selected) 0.34f else 0.24f),
            )
            .background(
                if (isPro) PremiumCream else Color.White.copy(alpha = if (selected) 0.34f else 0.24f),
                RoundedCornerShape(18.dp),
            )
            .then(
                if (isPro) {
                    Modifier.background(
                        Brush.linearGradient(
                            listOf(
                                Color(0xFFFFFFFF),
                                PremiumCream,
                            )
                        ),
                        RoundedCornerShape(18.dp)
                    )
                } else {
                    Modifier.background(
                        Brush.linearGradient(
                            listOf(
                                Color.White.copy(alpha = if (selected) 0.34f else 0.24f),
                                Color.White.copy(alpha = if (selected) 0.18f else 0.12f),
                            )
                        ),
                        RoundedCornerShape(18.dp)
                    )
                }
            )
            .then(
                if (isPro) {
                    Modifier.border(
                        1.5.dp,
                        Color(0xFF2D7CFF).copy(alpha = 0.24f),
                        RoundedCornerShape(18.dp)
                    )
                } else {
                    Modifier.border(
                        if (selected) 1.8.dp else 1.2.dp,
                        accent.copy(alpha = proGlowAlpha),
                        RoundedCornerShape(18.dp)
                    )
                }
            )
            .clip(RoundedCornerShape(18.dp))
            .clickable {
                onRowClick()
                onSelect()
            }
            .padding(start = if (isPro) 15.dp else 17.dp, end = 17.dp, top = 14.dp, bottom = 15.dp)
            .animateContentSize(animationSpec = tween(180, easing = FastOutSlowInEasing))
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                Modifier
                    .size(19.dp)
                    .border(1.5.dp, Color(0xFF0F3259).copy(alpha = 0.82f), CircleShape)
                    .padding(4.dp)
            ) {
                if (selected) {
                    Box(
                        Modifier
                            .fillMaxSize()
                            .background(Color(0xFF0F3259), CircleShape)
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            Text(
                name,
                color = Color(0xFF0E335E),
                fontSize = 17.7.sp,
                lineHeight = 22.6.sp,
                fontFamily = SubscriptionOnest,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f)
            )
            Spacer(Modifier.width(12.dp))
            Row(
                modifier = Modifier
                    .clickable {
                        // Report the row position only when the features are about to open.
                        if (!expanded) {
                            onFeaturesExpanded(rowY)
                        }
                        expanded = !expanded
                    },
                verticalAlignment = Alignment.Bottom
            ) {
                Text(
                    price,
                    color = Color(0xFF0E335E),
                    fontSize = 22.1.sp,
                    lineHeight = 28.3.sp,
                    fontFamily = SubscriptionOnest,
                    fontWeight = FontWeight.Black
                )
                if (suffix.isNotEmpty()) {
                    Text(
                        " / $suffix",
                        color = Color(0xFF0E335E).copy(alpha = 0.78f),
                        fontSize = 11.1.sp,
                        lineHeight = 14.2.sp,
                        fontFamily = SubscriptionOnest,
                        fontWeight = FontWeight.Bold
                    )
                }
                if (price.contains("₽")) {
                    Spacer(Modifier.width(10.dp))
                    Box(
                        modifier = Modifier
                            .offset(y = (-2).dp)
                            .size(15.dp)
                            .border(1.dp, Color(0xFF0E335E).copy(alpha = 0.72f), CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            imageVector = if (expanded) Icons.Rounded.KeyboardArrowUp else Icons.Rounded.KeyboardArrowDown,
                            contentDescription = null,
                            tint = Color(0xFF0E335E),
                            modifier = Modifier.size(13.dp),
                        )
                    }
                }
            }
        }
        Text(
            tagline,
            color = Color(0xFF0E335E).copy(alpha = 0.58f),
            fontSize = 11.1.sp,
            lineHeight = 14.8.sp,
            fontFamily = SubscriptionOnest,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(start = 31.dp, top = 1.dp)
        )
        AnimatedVisibility(visible = expanded) {
            expandedDetails(features, name, onSelect, isPro)
        }
    }
}

// The expanded plan details: the feature list and the select button.
@Composable
private fun expandedDetails(features: List<String>, name: String, onSelect: () -> Unit, isPro: Boolean) {
    // A thin divider, then one check line per feature, then the select button. An empty feature
    // list leaves only the divider and the button.
    Column(Modifier.fillMaxWidth()) {
        Spacer(Modifier.height(13.dp))
        Box(Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(SubscriptionNavy.copy(alpha = 0.08f)))
        Spacer(Modifier.height(11.dp))
        features.forEach { feature ->
            PlanFeature(feature, isPro)
        }
        Spacer(Modifier.height(12.dp))
        // zIndex 2 draws the button above the other children of this column.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp)
                .shadow(
                    elevation = 5.dp,
                    shape = RoundedCornerShape(18.dp),
                    clip = false,
                )
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color(0xFF45B9FF),
                            Color(0xFF168AF5),
                            Color(0xFF0875E9),
                        )
                    ),
                    RoundedCornerShape(18.dp),
                )
                .zIndex(2f)
                .clickable {
                    // Logs each tap with the plan name before handing control to onSelect.
                    Log.d("FRAZO_PURCHASE_UI", "CLICK: $name")
                    onSelect()
                },
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = if (isPro) "Выбрать FRAZO Pro" else "Выбрать FRAZO",
                color = Color.White,
                fontSize = 15.7.sp,
                fontFamily = SubscriptionOnest,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * These accessors read and write .value directly. A read made during a composable's composition
 * still subscribes that composable to the state.
 */
private fun readMinutes(state: MutableState<Int>): Int = state.value

private fun setMinutes(
    state: MutableState<Int>,
    value: Int,
) {
    state.value = value
}

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

internal fun reduceMinutes(selectedState: MutableState<Int>) {
    // Never goes below 60: subtraction happens only above 60, so 120 becomes 60 and 60 stays 60.
    // The minus button's canMinus check uses the same bound.
    if (readMinutes(selectedState) > 60) {
        setMinutes(selectedState, readMinutes(selectedState) - 60)
    }
}

internal fun addHourOfMinutes(
    selectedState: MutableState<Int>,
    nudgeState: MutableState<Boolean>,
) {
    // Adds 60 with no upper bound.
    val nextMinutes = readMinutes(selectedState) + 60
    setMinutes(selectedState, nextMinutes)
    // The nudge flag is raised only on landing exactly on 180. Going from 120 to 180 opens the
    // dialog, while 180 to 240 does not, and stepping back down to 120 and up again reopens it.
    // This helper never clears the flag.
    if (nextMinutes == 180) {
        writeFlag(nudgeState, true)
    }
}

internal fun invokeWithMinutes(
    usePendingMinutes: (Int) -> Unit,
    selectedState: MutableState<Int>,
) {
    // Reads the counter when the click happens, so a counter at 240 calls the callback with 240.
    usePendingMinutes(readMinutes(selectedState))
}

internal fun clearFlag(state: MutableState<Boolean>) {
    // Used by the dialog's dismiss request; it only lowers the flag and leaves the counter alone.
    writeFlag(state, false)
}

/**
 * Content of the hint dialog. It takes the alpha and scale as State so the values are read inside
 * graphicsLayer. Both of its actions lower dialogVisible, and only the main button also calls
 * onShowPro.
 */
@Composable
internal fun AddOnMinutesProHintCard(
    hintAlpha: State<Float>,
    hintScale: State<Float>,
    onShowPro: () -> Unit,
    dialogVisible: MutableState<Boolean>,
) {
    val shape = RoundedCornerShape(24.dp)
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .graphicsLayer {
                    // State read inside the graphicsLayer block is re-read in the layer phase.
                    // Changes to hintAlpha and hintScale then update the layer without
                    // recomposing the column.
                    addOnMinutesGraphicsLayer(hintAlpha, hintScale, this)
                }
                .shadow(
                    elevation = 12.dp,
                    shape = shape,
                ).background(
                    brush =
                        Brush.linearGradient(
                            colors =
                                listOf(
                                    Color(0xFFF9FDFF),
                                    Color(0xFFEAF7FF),
                                    Color(0xFFE2F3FF),
                                ),
                        ),
                    shape = shape,
                ).border(
                    width = 1.dp,
                    color = Color.White.copy(alpha = .92f),
                    shape = shape,
                ).padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "Возможно, Pro выгоднее",
            color = SubscriptionNavy,
            fontSize = 22.4.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = SubscriptionOnest,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(9.dp))
        // These figures match the section's price rule: at the 180-minute mark, where this dialog
        // appears, 3 × 249 = 747.
        Text(
            text =
                "180 дополнительных минут — 747 ₽.\n" +
                    "FRAZO Pro включает 300 минут за 799 ₽ / мес.",
            color = SubscriptionNavy.copy(alpha = .68f),
            fontSize = 15.1.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = SubscriptionOnest,
            textAlign = TextAlign.Center,
            lineHeight = 20.9.sp,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = "Если такой объём нужен регулярно, лучше перейти на FRAZO Pro.",
            color = SubscriptionNavy.copy(alpha = .52f),
            fontSize = 13.4.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = SubscriptionOnest,
            textAlign = TextAlign.Center,
            lineHeight = 18.7.sp,
        )
        Spacer(Modifier.height(16.dp))
        // remember(onShowPro) builds a new click lambda only when the callback's identity changes.
        // The click hides the dialog first and then runs onShowPro, which on this screen bumps the
        // Pro row's expand signal.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .shadow(
                        elevation = 5.dp,
                        shape = RoundedCornerShape(18.dp),
                    ).background(
                        brush =
                            Brush.verticalGradient(
                                listOf(
                                    Color(0xFF45B9FF),
                                    Color(0xFF168AF5),
                                    Color(0xFF0875E9),
                                ),
                            ),
                        shape = RoundedCornerShape(18.dp),
                    ).clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick =
                            remember(onShowPro) {
                                { addOnMinutesDismissAndInvoke(onShowPro, dialogVisible) }
                            },
                    ),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "Посмотреть FRAZO Pro",
                color = Color.White,
                fontSize = 15.7.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = SubscriptionOnest,
            )
        }
        Spacer(Modifier.height(8.dp))
        // Only closes the dialog. The counter stays at its value, so the user can keep adding
        // minutes. The unkeyed remember captures the section's dialog flag, which is the same
        // remembered object for as long as the section is composed.
        Text(
            text = "Продолжить докупать время",
            modifier =
                Modifier
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick =
                            remember {
                                { addOnMinutesDismiss(dialogVisible) }
                            },
                    ).padding(
                        horizontal = 10.dp,
                        vertical = 8.dp,
                    ),
            color = SubscriptionNavy.copy(alpha = .55f),
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = SubscriptionOnest,
        )
    }
}

// Applies the animated alpha and scale of the add-on minutes card.
internal fun addOnMinutesGraphicsLayer(
    alpha: State<Float>,
    scale: State<Float>,
    graphicsLayer: GraphicsLayerScope
) {
    // Copies the current animated values into the layer. The same scale applies on both axes
    // around the layer's default centre origin.
    graphicsLayer.alpha = alpha.value
    graphicsLayer.scaleX = scale.value
    graphicsLayer.scaleY = scale.value
}

internal fun addOnMinutesDismissAndInvoke(action: () -> Unit, state: MutableState<Boolean>) {
    // Hides the dialog before running the action, so the action runs with the flag already
    // lowered.
    state.value = false
    action()
}

internal fun addOnMinutesDismiss(state: MutableState<Boolean>) {
    // Lowers the flag, which removes the dialog block from composition and drops its entrance
    // state.
    state.value = false
}

/**
 * The check colour depends on the pro flag. The text takes the remaining width, so long lines wrap
 * beside the check, and top alignment keeps the check level with the first line.
 */
@Composable
private fun PlanFeature(text: String, pro: Boolean) { Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top){ Text("✓", color=if(pro) Color(0xFF168AF5) else Color(0xFF20B8C9), fontSize=15.7.sp,fontWeight=FontWeight.Bold,fontFamily=SubscriptionOnest); Spacer(Modifier.width(6.dp)); Text(text, Modifier.weight(1f), color=SubscriptionNavy.copy(alpha=.67f), fontSize=14.sp, fontWeight=FontWeight.Medium, lineHeight=17.6.sp, fontFamily=SubscriptionOnest)}}

private fun setSliderValue(state: MutableState<Float?>, value: Float?) {
    state.value = value
}

private fun addOnMinutesAlpha(state: State<Float>): Float = state.value

private fun addOnMinutesScale(state: State<Float>): Float = state.value

/**
 * A plan card with a title, a price, preview features and a toggle button. The full details open
 * below in an animated block that ends in the select button.
 */
@Composable
private fun ExpandablePlanRow(
    title: String,
    price: String,
    priceSuffix: String,
    previewFeatures: List<String>,
    details: List<String>,
    pro: Boolean,
    forceExpandSignal: Int = 0,
    onSelect: () -> Unit = {},
    onExpand: (Float) -> Unit = {},
) {
    // Local to this row and held by plain remember, so it starts closed again if the row leaves
    // composition. Outside code can only set it through forceExpandSignal.
    val expanded = remember { mutableStateOf(false) }
    // The card's bottom edge in root pixels. Its onGloballyPositioned sits first in the chain, so
    // the value covers the padding and border, and it updates as the list scrolls.
    val cardBottomPx = remember { mutableStateOf(0f) }
    // A positive signal opens the row from outside.
    LaunchedEffect(forceExpandSignal) {
        // The starting 0 leaves the row closed. Each later positive key opens it, a row that is
        // already open stays open, and this effect never closes it.
        if (forceExpandSignal > 0) {
            expanded.value = true
        }
    }
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .onGloballyPositioned { coordinates ->
                    storeBottomInRoot(cardBottomPx, coordinates)
                }
                .shadow(elevation = if (pro) 8.dp else 7.dp, shape = RoundedCornerShape(20.dp), clip = false)
                .background(
                    Brush.linearGradient(
                        listOf(
                            Color(0xFFF8FCFF).copy(alpha = 0.96f),
                            Color(0xFFEEF8FF).copy(alpha = 0.96f),
                            Color(0xFFE6F4FF).copy(alpha = 0.96f),
                        ),
                    ),
                    RoundedCornerShape(20.dp),
                )
                .border(
                    if (pro) 1.5.dp else 1.dp,
                    if (pro) Color(0xFF168AF5).copy(alpha = 0.68f) else Color.White.copy(alpha = 0.75f),
                    RoundedCornerShape(20.dp),
                )
                .padding(horizontal = 16.dp, vertical = 13.dp),
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(title, color = SubscriptionNavy, fontSize = if (pro) 19.sp else 18.sp, fontWeight = FontWeight.Bold, fontFamily = SubscriptionOnest)
            Spacer(modifier = Modifier.weight(1f))
            Row(verticalAlignment = Alignment.Bottom) {
                Text(price, color = SubscriptionNavy, fontSize = 22.4.sp, fontWeight = FontWeight.Bold, fontFamily = SubscriptionOnest)
                Spacer(modifier = Modifier.width(3.dp))
                Text(priceSuffix, color = SubscriptionNavy.copy(alpha = 0.50f), fontSize = 12.3.sp, fontWeight = FontWeight.SemiBold, fontFamily = SubscriptionOnest)
            }
        }
        Spacer(modifier = Modifier.height(8.dp))
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                previewFeatures.forEach { feature ->
                    PlanFeature(feature, pro)
                }
            }
            Spacer(modifier = Modifier.width(10.dp))
            // With indication set to null, a press shows no ripple on the gradient button.
            val buttonInteraction = remember { MutableInteractionSource() }
            // Rebuilt only when onExpand changes. expanded and cardBottomPx are remembered objects
            // that stay the same for the row's lifetime, so the captured references stay current.
            val toggleExpansion =
                remember(onExpand) {
                    {
                        toggleDetails(onExpand, expanded, cardBottomPx)
                    }
                }
            Box(
                modifier =
                    Modifier
                        .height(38.dp)
                        .background(
                            brush = Brush.verticalGradient(
                                colors = listOf(Color(0xFF50BCFF), Color(0xFF168AF5), Color(0xFF0875E9)),
                            ),
                            shape = RoundedCornerShape(17.dp),
                        )
                        .clickable(interactionSource = buttonInteraction, indication = null, onClick = toggleExpansion)
                        .padding(horizontal = 16.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The label follows the flag, so a forced open from the signal also switches it.
                Text(
                    text = if (expanded.value) "Свернуть" else "Подробнее",
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = SubscriptionOnest,
                )
            }
        }

        // Раскрытая часть с подробностями тарифа.
        AnimatedVisibility(
            visible = expanded.value,
            enter = fadeIn(animationSpec = tween(durationMillis = 180)) +
                expandVertically(animationSpec = tween(durationMillis = 260)),
            exit = fadeOut(animationSpec = tween(durationMillis = 150)) +
                shrinkVertically(animationSpec = tween(durationMillis = 220)),
        ) {
            // The select button inside the details calls this row's onSelect, which on this screen
            // requests the plan's id.
            expandedDetails(details, title, onSelect, pro)
        }
    }
}

// Reports the card's stored position only when the details are about to open, then toggles them,
// as the price tap of ExpandablePlanRowRadio does.
private fun toggleDetails(onExpand: (Float) -> Unit, expanded: MutableState<Boolean>, cardBottomPx: MutableState<Float>) {
    // The value reported is the edge stored from the card's last placement, measured while it was
    // still closed, because the flag flips only afterwards.
    if (!expanded.value) {
        onExpand(cardBottomPx.value)
    }
    // Closing reports nothing, so collapsing a card never starts an auto-scroll.
    expanded.value = !expanded.value
}

// The add-on minutes section: the minute counter with its price, the minus and plus
// controls, the buy button and the hint dialog.
@Composable
private fun AddOnMinutesSection(
    onShowPro: () -> Unit,
    onBuyMinutes: (Int) -> Unit,
) {
    // Starts at 60 and changes only in steps of 60. Plain remember means the count returns to 60
    // if the section leaves composition.
    val minutes = remember { mutableStateOf(60) }
    val dialogVisible = remember { mutableStateOf(false) }
    // 249 ₽ for every 60-minute block
    val price = (readMinutes(minutes) / 60) * 249
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(6.dp, RoundedCornerShape(20.dp))
            .background(
                brush = Brush.linearGradient(
                    colors = listOf(
                        Color(0xFFF8FCFF).copy(alpha = .96f),
                        Color(0xFFEEF8FF).copy(alpha = .96f),
                        Color(0xFFE6F4FF).copy(alpha = .96f),
                    )
                ),
                shape = RoundedCornerShape(20.dp),
            )
            .border(
                width = 1.dp,
                color = Color.White.copy(alpha = .78f),
                shape = RoundedCornerShape(20.dp),
            )
            .padding(16.dp),
    ) {
        Text("Докупить время", color = SubscriptionNavy, fontSize = 21.3.sp, fontWeight = FontWeight.Bold, fontFamily = SubscriptionOnest)
        Spacer(Modifier.height(3.dp))
        Text("Добавьте минуты к своему балансу", color = SubscriptionNavy.copy(alpha = .55f), fontSize = 13.4.sp, fontWeight = FontWeight.Medium, fontFamily = SubscriptionOnest, lineHeight = 16.5.sp)
        Spacer(Modifier.height(16.dp))
        Row(
            modifier = Modifier.fillMaxWidth().height(58.dp).background(Color.White.copy(alpha = .52f), RoundedCornerShape(18.dp)).border(1.dp, Color.White.copy(alpha = .82f), RoundedCornerShape(18.dp)).padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // While false, the minus box is dimmed and its click is disabled, which matches
            // reduceMinutes' own guard at 60.
            val canMinus = readMinutes(minutes) > 60
            val minusInteraction = remember { MutableInteractionSource() }
            Box(Modifier.size(42.dp).background(Color.White.copy(alpha = if (canMinus) .88f else .42f), RoundedCornerShape(15.dp)).border(1.dp, Color.White.copy(alpha = .92f), RoundedCornerShape(15.dp)).clickable(interactionSource = minusInteraction, indication = null, enabled = canMinus) { reduceMinutes(minutes) }, contentAlignment = Alignment.Center) {
                Text("−", color = SubscriptionNavy.copy(alpha = if (canMinus) .78f else .25f), fontSize = 26.9.sp, fontWeight = FontWeight.Medium, fontFamily = SubscriptionOnest)
            }
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                // Reading the state here recomposes the labels and the price on every step.
                Text("${readMinutes(minutes)} минут", color = SubscriptionNavy, fontSize = 19.sp, fontWeight = FontWeight.Bold, fontFamily = SubscriptionOnest)
                Text("$price ₽", color = SubscriptionNavy.copy(alpha = .55f), fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = SubscriptionOnest)
            }
            val plusInteraction = remember { MutableInteractionSource() }
            // A plus press can raise the dialog flag when the new count is exactly 180.
            Box(Modifier.size(42.dp).shadow(3.dp, RoundedCornerShape(15.dp)).background(brush = Brush.verticalGradient(listOf(Color(0xFF45B9FF), Color(0xFF168AF5), Color(0xFF0875E9))), shape = RoundedCornerShape(15.dp)).clickable(interactionSource = plusInteraction, indication = null) { addHourOfMinutes(minutes, dialogVisible) }, contentAlignment = Alignment.Center) {
                Text("+", color = Color.White, fontSize = 25.8.sp, fontWeight = FontWeight.Medium, fontFamily = SubscriptionOnest)
            }
        }
        Spacer(Modifier.height(12.dp))
        val buyInteraction = remember { MutableInteractionSource() }
        // The button text shows the same count and price as the counter row, and the tap hands the
        // current count to onBuyMinutes.
        Box(Modifier.fillMaxWidth().height(44.dp).shadow(5.dp, RoundedCornerShape(18.dp)).background(brush = Brush.verticalGradient(listOf(Color(0xFF45B9FF), Color(0xFF168AF5), Color(0xFF0875E9))), shape = RoundedCornerShape(18.dp)).clickable(interactionSource = buyInteraction, indication = null) { invokeWithMinutes(onBuyMinutes, minutes) }, contentAlignment = Alignment.Center) {
            Text("Купить ${readMinutes(minutes)} минут · $price ₽", color = Color.White, fontSize = 15.7.sp, fontWeight = FontWeight.Bold, fontFamily = SubscriptionOnest)
        }
    }
    // The dialog and its animation state exist only while the flag is set.
    if (readFlag(dialogVisible)) {
        // Created inside the if block, so each opening gets a fresh false value and the entrance
        // animation plays again.
        val dialogEntered = remember { mutableStateOf(false) }
        // Runs once after the block's first composition and flips the flag, giving the animations
        // below their target of 1.
        LaunchedEffect(Unit) { writeFlag(dialogEntered, true) }
        // Starts at 0 on the first frame and rises to 1 over 260 ms. The scale below starts at
        // 0.94 and reaches 1 over 300 ms.
        val hintAlpha = animateFloatAsState(if (readFlag(dialogEntered)) 1f else 0f, tween(260))
        val hintScale = animateFloatAsState(if (readFlag(dialogEntered)) 1f else .94f, tween(300, easing = FastOutSlowInEasing))
        // A back press or a tap outside calls onDismissRequest, which lowers the flag. The same
        // flag is handed to the card so its own buttons can close the dialog.
        Dialog(onDismissRequest = { clearFlag(dialogVisible) }) { AddOnMinutesProHintCard(hintAlpha, hintScale, onShowPro, dialogVisible) }
    }
}
