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

private val SubscriptionOnest = FontFamily(Font(R.font.onest_variable, FontWeight.Normal))
private val SubscriptionNavy = Color(0xFF051350)
@Composable
fun SubscriptionScreen(
    usage: FrazoUsage? = null,
    onHomeClick: () -> Unit = {},
    onHistoryClick: () -> Unit = {},
    onProfileClick: () -> Unit = {},
    onPurchaseRequest: (String) -> Unit = {},
) {
    val config = LocalConfiguration.current
    // Scale factors relative to a 360x640 dp baseline, clamped to a narrow range.
    val scaleW = (config.screenWidthDp.toFloat() / 360f).coerceIn(0.94f, 1.16f)
    // Height scaling never drops below 1.0, so short screens keep baseline offsets. An 800 dp tall
    // screen gives 1.25, which is limited to 1.18.
    val scaleH = (config.screenHeightDp.toFloat() / 640f).coerceIn(1.0f, 1.18f)
    val remainingMin = usage?.availableMinutes ?: 0.0
    // This is 0 when usage is null or the plan has no positive included minutes. The progress
    // fraction below checks for that before dividing.
    val totalMin = usage
        ?.includedPlanMinutes
        ?.takeIf { it > 0.0 }
        ?: 0.0
    // The label shows available minutes as reported, without clamping. While usage is null, both
    // labels fall back to a dash.
    val remainingLabel = if (usage != null) usage.availableMinutes.formatFrazoMinutes() else "—"
    val totalLabel = if (usage != null) totalMin.formatFrazoMinutes() else "—"
    // For example, 45 of 60 minutes gives 0.75. A remaining value above the total is drawn as a
    // full bar.
    val progressFraction = if (usage != null && totalMin > 0.0) {
        (remainingMin / totalMin).toFloat().coerceIn(0f, 1f)
    } else {
        0f
    }
    var selectedMinutes by remember { mutableStateOf(0) }

    val scrollState = rememberScrollState()
    val density = LocalDensity.current
    // The scroll target is computed in pixels, so the 10 dp overlap is converted once with the
    // current density.
    val blueCardBottomOverlapPx = with(density) { 10.dp.toPx() }
    // Zero means the card has not been measured yet. Both the scroll effect and the list's top
    // padding treat it that way.
    var remainingCardBottomPx by remember { mutableStateOf(0f) }
    var requestedCardTopPx by remember { mutableStateOf<Float?>(null) }

    // Прокручивает тарифы так, чтобы запрошенная карточка встала под синей карточкой с отступом.
    LaunchedEffect(requestedCardTopPx, remainingCardBottomPx) {
        // The effect restarts whenever either key changes. A restart during the delay cancels the
        // pending scroll, so only the latest card position and card bottom are used.
        val cardTop = requestedCardTopPx ?: return@LaunchedEffect
        // Нижняя граница синей карточки ещё не измерена.
        if (remainingCardBottomPx <= 0f) return@LaunchedEffect

        // This pauses 40 ms before reading the scroll state and animating.
        delay(40)

        val overlapPx = blueCardBottomOverlapPx
        val targetRemainingBottom = remainingCardBottomPx + overlapPx
        val delta = cardTop - targetRemainingBottom
        // The card top is in root pixels, so delta is the scroll still needed. For example, at
        // density 2 with scroll 100, card top 900 and card bottom 600, the target is 620 and delta
        // is 280, so the list scrolls to 380, limited to 0..maxValue.
        val newScroll = (scrollState.value + delta.toInt()).coerceIn(0, scrollState.maxValue)
        scrollState.animateScrollTo(
            newScroll,
            animationSpec = tween(durationMillis = 280),
        )
        // Clearing the request restarts the effect, which then returns at the first line. Each
        // request therefore scrolls once.
        requestedCardTopPx = null
    }

    val logoFoldGap = (14f * scaleW).dp
    val logoSize = (58f * scaleW).dp
    val fraseSloko = (180f * scaleW).dp
    val fraseH = (44f * scaleW).dp
    val sideMargin = (22f * scaleW).dp
    val cardPad = (17f * scaleW).dp
    val innerGap = (14f * scaleW).dp
    val groupGap = (28f * scaleW).dp
    val cardHMargin = (16f * scaleW).dp

    Box(
        modifier = Modifier
            .fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // The background image is drawn first, so every later child of the Box sits on top of it.
        Image(
            painter = painterResource(R.drawable.voice_ai_background),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )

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
                Spacer(Modifier.width(logoFoldGap))
                Image(
                    painter = painterResource(R.drawable.slovo_frazo),
                    contentDescription = "FRAZO",
                    modifier = Modifier
                        .width(fraseSloko)
                        .height(fraseH),
                    contentScale = ContentScale.Fit,
                )
            }
            Spacer(Modifier.height((9f * scaleW).dp))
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

        // The card is placed 122 * scaleH dp below the status bar. Its bottom edge in root pixels
        // is recorded after each layout, and the tariff list and scroll target depend on it.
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
                    remainingCardBottomPx = coordinates.size.height.toFloat() + coordinates.positionInRoot().y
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
                // The count text size reuses innerGap's value, so it is 14 * scaleW sp.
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
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(trackH)
                    .background(
                        Color(0xFFD7E8F4),
                        RoundedCornerShape(10.dp),
                    ),
            ) {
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
                        // The measured pixel bottom is converted back to dp, and a group gap is
                        // added below it. Before the first measurement, a fixed 220 * scaleH dp is
                        // used instead.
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
            FreePlanRow()
            ExpandablePlanRow(
                title = "FRAZO",
                price = "249 ₽",
                period = "/ мес",
                features = listOf(
                    "60 минут",
                    "История 30 дней",
                ),
                extraFeatures = listOf(
                    "60 минут каждый месяц",
                    "Записи и файлы до 30 минут",
                    "История 30 дней",
                    "Полный ИИ-разбор записи",
                    "Задачи и ключевые моменты",
                    "Что от меня хотят",
                    "Варианты ответа",
                    "Экспорт без ограничений: TXT, DOCX",
                ),
                isPro = false,
                onSelect = { onPurchaseRequest("frazo") },
                onHeightChanged = { },
            )
            ExpandablePlanRow(
                title = "FRAZO Pro",
                price = "799 ₽",
                period = "/ мес",
                features = listOf(
                    "300 минут",
                    "Файл до 2 часов",
                ),
                extraFeatures = listOf(
                    "Всё из тарифа FRAZO",
                    "300 минут каждый месяц",
                    "Записи и файлы до 2 часов",
                    "История на период подписки",
                    "Разделение по спикерам",
                    "Обработка нескольких файлов",
                    "Приоритетная обработка",
                    "Экспорт без ограничений: TXT, DOCX, PDF, JPG, SRT",
                ),
                isPro = true,
                selectedMinutes = selectedMinutes,
                onSelect = { onPurchaseRequest("frazo-pro") },
                onHeightChanged = { },
            )
            // Plans are requested by plain product ids. The add-on id is built by frazoProduct
            // from the chosen minutes.
            AddOnMinutesSection(
                onBuyClick = { selectedMinutes = 0 },
                onMinutesSelected = { minutes ->
                    onPurchaseRequest(frazoProduct(plan = BillingPlanCode.ADDON, addonMinutes = minutes))
                },
            )
            Spacer(Modifier.height(14.dp))
        }
        // The navigation bar is drawn after the list, so it stays on top of scrolled content. This
        // screen is the Crown tab, so tapping that tab does nothing.
        BottomNavigationBar(
            modifier = Modifier.align(Alignment.BottomCenter),
            activeTab = NavType.Crown,
            onFileClick = onHomeClick,
            onBriefcaseClick = onHistoryClick,
            onCrownClick = {},
            onMicrophoneClick = onProfileClick,
        )
    }
}
