/*
 * Shows a reply screen for an AnalysisResult: it folds the result's clean text, request and task
 * list into one context string, asks ReplyApi for a reply in the chosen style, shows the reply on
 * a card and copies it to the clipboard on request. Four pieces of remembered state drive the
 * screen: selectedStyle, generatedReply, replyLoading and replyError. A LaunchedEffect keyed on
 * the style and the context string reruns the request whenever either changes. ReplyStyleSlider
 * writes selectedStyle back through its callback. It stacks a row of inert pills, an animated
 * highlight and a row of transparent buttons.
 */
package ru.lansalia.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.Log
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.isActive

/**
 * Navy shared by the back arrow, the title, the body text and the unselected slider labels.
 */
private val ReplyNavy = Color(0xFF051350)
/**
 * Only one Font entry is declared, under FontWeight.Normal, while the texts below ask this family
 * for SemiBold and Bold.
 */
private val ReplyOnest = FontFamily(
    Font(R.font.onest_variable, weight = FontWeight.Normal),
)

@Composable
fun ReplyScreen(
    result: AnalysisResult,
    onBack: () -> Unit,
    onCopy: () -> Unit = {},
) {
    // Must be one of the four keys the slider knows ("short", "neutral", "polite", "clarify"). Any
    // other value puts the highlight at x 0 with width 92dp, covering no pill exactly.
    var selectedStyle by remember { mutableStateOf("neutral") }
    // Keeps the last successful reply while a new request runs; the card hides it behind the
    // loading text until it is replaced.
    var generatedReply by remember { mutableStateOf("") }
    var replyLoading by remember { mutableStateOf(false) }
    // Non-null means the last attempt failed or there was nothing to send; the card then shows
    // this message instead of a reply.
    var replyError by remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current

    // Rebuilt only when result changes. Blank parts are skipped, and each task is trimmed and
    // prefixed with "- ". For example, cleanText "Hi", a blank whatTheyWant and tasks ["a ", "b"]
    // give "Hi\n\nЗадачи пользователя:\n- a\n- b"; the final trim drops the last task's newline. A
    // result with all three parts empty yields "".
    val replyContext = remember(result) {
        buildString {
            if (result.cleanText.isNotBlank()) append(result.cleanText.trim())
            if (result.whatTheyWant.isNotBlank()) {
                append("\n\nЧто от пользователя хотят:\n")
                append(result.whatTheyWant.trim())
            }
            if (result.tasks.isNotEmpty()) {
                append("\n\nЗадачи пользователя:\n")
                result.tasks.forEach { task ->
                    append("- ")
                    append(task.trim())
                    append("\n")
                }
            }
        }.trim()
    }

    // A change of style or context cancels the running coroutine and starts a new one, so only the
    // newest request can write its result.
    LaunchedEffect(selectedStyle, replyContext) {
        // With nothing to send, the API is not called and the card shows this message directly.
        if (replyContext.isBlank()) {
            generatedReply = ""
            replyError = "Недостаточно данных для ответа."
            return@LaunchedEffect
        }

        // Raised before the suspend call so the card and the copy button see the loading state for
        // the whole request.
        replyLoading = true
        replyError = null
        try {
            generatedReply = ReplyApi.generateReply(replyContext, selectedStyle)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Log.e("FRAZO", "Reply generation failed", error)
            generatedReply = ""
            replyError = "Не удалось подготовить ответ. Попробуйте ещё раз."
        } finally {
            // A cancelled request leaves the flag to the request that replaced it.
            if (isActive) replyLoading = false
        }
    }

    // The cropped background image fills the screen and everything else is drawn over it.
    Box(modifier = Modifier.fillMaxSize()) {
        Image(
            painter = painterResource(id = R.drawable.voice_ai_background),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )

        // statusBarsPadding keeps the back button and title below the status bar, so their offsets
        // are measured from there.
        Box(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            // Back button
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .offset(x = 18.dp, y = 17.dp)
                    .size(44.dp)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onBack,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // Draws a left-pointing chevron as two round-capped strokes meeting at (0.28w,
                // 0.5h). In the 18dp canvas that is (12.96, 1.44) to (5.04, 9) to (12.96, 16.56)
                // dp.
                Canvas(modifier = Modifier.size(18.dp)) {
                    drawLine(
                        color = ReplyNavy,
                        start = Offset(size.width * 0.72f, size.height * 0.08f),
                        end = Offset(size.width * 0.28f, size.height * 0.50f),
                        strokeWidth = 2.4.dp.toPx(),
                        cap = StrokeCap.Round,
                    )
                    drawLine(
                        color = ReplyNavy,
                        start = Offset(size.width * 0.28f, size.height * 0.50f),
                        end = Offset(size.width * 0.72f, size.height * 0.92f),
                        strokeWidth = 2.4.dp.toPx(),
                        cap = StrokeCap.Round,
                    )
                }
            }

            // Centred title; its 25dp offset puts it roughly level with the back button's 17dp
            // offset and 44dp box.
            Text(
                text = "Ответить",
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .offset(y = 25.dp),
                color = ReplyNavy,
                fontSize = 23.5.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = ReplyOnest,
                letterSpacing = 0.sp,
            )

            // The 88dp top padding starts the scrolling content below the back button (17 + 44 =
            // 61dp) and the title. verticalScroll lets long replies push the copy button down
            // instead of clipping.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(start = 16.dp, top = 88.dp, end = 16.dp, bottom = 20.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                // "Что от пользователя хотят"
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .shadow(
                            elevation = 2.dp,
                            shape = RoundedCornerShape(22.dp),
                            clip = false,
                        )
                        .background(
                            color = Color(0xFFEAF8FF),
                            shape = RoundedCornerShape(22.dp),
                        )
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        text = "🎯",
                        fontSize = 28.sp,
                    )
                    Spacer(modifier = Modifier.width(10.dp))
                    // Shows the raw whatTheyWant, not the combined context, and falls back to a
                    // fixed sentence when it is blank.
                    Text(
                        text = result.whatTheyWant.ifBlank { "В исходном материале нет явного запроса к вам." },
                        modifier = Modifier.weight(1f),
                        color = ReplyNavy,
                        fontSize = 17.4.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = ReplyOnest,
                        letterSpacing = 0.sp,
                        lineHeight = 22.sp,
                    )
                }

                Spacer(modifier = Modifier.height(22.dp))

                Text(
                    text = "Варианты ответа",
                    color = ReplyNavy,
                    fontSize = 22.4.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = ReplyOnest,
                    letterSpacing = 0.sp,
                )

                Spacer(modifier = Modifier.height(12.dp))

                // The callback replaces selectedStyle, which restarts the LaunchedEffect above and
                // so fetches a new reply.
                ReplyStyleSlider(selectedStyle = selectedStyle, onSelect = { selectedStyle = it })

                Spacer(modifier = Modifier.height(20.dp))

                // Paper sheet
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .shadow(
                            elevation = 3.dp,
                            shape = RoundedCornerShape(22.dp),
                            clip = false,
                        )
                        .background(
                            color = Color.White.copy(alpha = 0.97f),
                            shape = RoundedCornerShape(22.dp),
                        )
                        .border(
                            width = 1.dp,
                            color = Color(0xFFDCEAF5),
                            shape = RoundedCornerShape(22.dp),
                        )
                        .padding(horizontal = 18.dp, vertical = 18.dp),
                ) {
                    // The order of checks matters: loading wins over an error, and an error wins
                    // over an old reply. When nothing is loading, there is no error and the reply
                    // is blank, as on the first frame before the effect runs, the loading text is
                    // shown as well. The `?: ""` is there because a delegated var cannot be
                    // smart-cast after the null check.
                    val replyText = when {
                        replyLoading -> "Готовлю ответ…"
                        replyError != null -> replyError ?: ""
                        generatedReply.isNotBlank() -> generatedReply
                        else -> "Готовлю ответ…"
                    }
                    // Placeholder and error texts are dimmed to 60% alpha; only a real reply gets
                    // full navy.
                    val replyTextColor = when {
                        replyLoading -> ReplyNavy.copy(alpha = 0.6f)
                        replyError != null -> ReplyNavy.copy(alpha = 0.6f)
                        else -> ReplyNavy
                    }
                    Text(
                        text = replyText,
                        modifier = Modifier.fillMaxWidth(),
                        color = replyTextColor,
                        fontSize = 16.8.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = ReplyOnest,
                        letterSpacing = 0.sp,
                        lineHeight = 23.1.sp,
                    )
                }

                Spacer(modifier = Modifier.height(18.dp))

                // Copy button
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(58.dp)
                        .shadow(
                            elevation = 9.dp,
                            shape = RoundedCornerShape(22.dp),
                            clip = false,
                        )
                        .background(
                            brush = Brush.verticalGradient(
                                listOf(
                                    Color(0xFF4CB8FF),
                                    Color(0xFF168AF5),
                                    Color(0xFF0872E8),
                                ),
                            ),
                            shape = RoundedCornerShape(22.dp),
                        )
                        .border(
                            width = 1.dp,
                            color = Color.White.copy(alpha = 0.55f),
                            shape = RoundedCornerShape(22.dp),
                        )
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = {
                                val text = generatedReply
                                if (text.isNotBlank() && !replyLoading) {
                                    // Reached only when a non-blank reply exists and no request is
                                    // running. After a failure generatedReply is "", so the tap
                                    // does nothing. onCopy runs only after the clip has been set.
                                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                    clipboard.setPrimaryClip(ClipData.newPlainText("FRAZO reply", text))
                                    onCopy()
                                }
                            },
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "Скопировать ответ",
                        color = Color.White,
                        fontSize = 19.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = ReplyOnest,
                        letterSpacing = 0.sp,
                    )
                }

                Spacer(modifier = Modifier.height(24.dp))
            }
        }
    }
}

// ─── Reply style slider ────────────────────────────────────────────────────────

@Composable
private fun ReplyStyleSlider(
    selectedStyle: String,
    onSelect: (String) -> Unit,
) {
    // Each offset is the sum of the widths before it plus 8dp spacing per gap: short 0, neutral
    // 75+8=83, polite 83+92+8=183, clarify 183+79+8=270. Changing any pill width or the spacing
    // means updating these offsets, the widths below and both rows.
    val activeX = when (selectedStyle) {
        "short"   -> 0.dp
        "neutral" -> 83.dp
        "polite"  -> 183.dp
        "clarify" -> 270.dp
        else      -> 0.dp
    }
    // Widths must equal the widths passed to the matching ReplySliderBase and ReplySliderButton so
    // the highlight covers exactly one pill.
    val activeWidth = when (selectedStyle) {
        "short"   -> 75.dp
        "neutral" -> 92.dp
        "polite"  -> 79.dp
        "clarify" -> 79.dp
        else      -> 92.dp
    }
    // Position and width animate together over the same 290ms tween, so the highlight slides and
    // resizes in one motion between pills.
    val activeXAnimated by animateDpAsState(
        targetValue = activeX,
        animationSpec = tween(durationMillis = 290),
        label = "replySliderX",
    )
    val activeWidthAnimated by animateDpAsState(
        targetValue = activeWidth,
        animationSpec = tween(durationMillis = 290),
        label = "replySliderWidth",
    )

    // Three layers are stacked in draw order: base pills, then the highlight, then the buttons.
    // The labels are drawn above the highlight, and taps land on the top row.
    Box(modifier = Modifier.fillMaxWidth().height(46.dp)) {
        // Purely visual pills; 75 + 92 + 79 + 79 plus three 8dp gaps make a 349dp row, which ends
        // where clarify's 270dp offset plus 79dp ends.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            ReplySliderBase(width = 75.dp)
            ReplySliderBase(width = 92.dp)
            ReplySliderBase(width = 79.dp)
            ReplySliderBase(width = 79.dp)
        }

        Box(
            modifier = Modifier
                .offset(x = activeXAnimated)
                .width(activeWidthAnimated)
                .height(46.dp)
                .shadow(elevation = 8.dp, shape = RoundedCornerShape(20.dp), clip = false)
                .background(
                    brush = Brush.verticalGradient(
                        listOf(Color(0xFF53BEFF), Color(0xFF168AF5), Color(0xFF0C6DE7)),
                    ),
                    shape = RoundedCornerShape(20.dp),
                )
                .border(width = 1.dp, color = Color.White.copy(alpha = 0.55f), shape = RoundedCornerShape(20.dp)),
        )

        // Uses the same 8dp spacing and widths as the base row, so each button sits exactly over
        // its pill and under the highlight.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            ReplySliderButton(label = "Коротко",    style = "short",   width = 75.dp, selected = selectedStyle == "short",   onSelect = onSelect)
            ReplySliderButton(label = "Нейтрально", style = "neutral", width = 92.dp, selected = selectedStyle == "neutral", onSelect = onSelect)
            ReplySliderButton(label = "Вежливо",    style = "polite",  width = 79.dp, selected = selectedStyle == "polite",  onSelect = onSelect)
            ReplySliderButton(label = "Уточнить",   style = "clarify", width = 79.dp, selected = selectedStyle == "clarify", onSelect = onSelect)
        }
    }
}

/**
 * Inert pill behind one option. The 23dp corner radius is half the 46dp height, giving fully round
 * ends; the moving highlight uses 20dp instead.
 */
@Composable
private fun ReplySliderBase(width: androidx.compose.ui.unit.Dp) {
    Box(
        modifier = Modifier
            .width(width)
            .height(46.dp)
            .shadow(elevation = 5.dp, shape = RoundedCornerShape(23.dp), clip = false)
            .background(
                brush = Brush.verticalGradient(
                    listOf(Color.White, Color(0xFFF4FAFF), Color(0xFFEAF5FD)),
                ),
                shape = RoundedCornerShape(23.dp),
            )
            .border(width = 1.dp, color = Color.White.copy(alpha = 0.92f), shape = RoundedCornerShape(23.dp)),
    )
}

/**
 * Transparent tap target the size of its pill. A tap passes this button's style key to onSelect
 * without ripple, and the label colour fades between white and navy over 180ms as selection
 * changes.
 */
@Composable
private fun ReplySliderButton(
    label: String,
    style: String,
    width: androidx.compose.ui.unit.Dp,
    selected: Boolean,
    onSelect: (String) -> Unit,
) {
    val textColor by animateColorAsState(
        targetValue = if (selected) Color.White else ReplyNavy,
        animationSpec = tween(180),
        label = "replyTextColor",
    )
    Box(
        modifier = Modifier
            .width(width)
            .height(46.dp)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = { onSelect(style) },
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = textColor,
            fontSize = if (label == "Нейтрально") 13.8.sp else 14.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = ReplyOnest,
        )
    }
}
