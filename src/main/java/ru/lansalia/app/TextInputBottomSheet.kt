/*
 * Shows a bottom sheet over a dimmed scrim where the user types or pastes text and submits it for
 * analysis. TextInputBottomSheet keeps the input in remembered state and caps its length at
 * maxCharacters on both the typing path and the paste-button path. Tapping the analyze button
 * passes the trimmed text to onAnalyzeText, and tapping the scrim or the close button calls
 * onClose. The caller owns `visible`, so the sheet never hides itself after a submit. Sizes scale
 * with screen width, and the sheet takes a smaller share of the height on taller screens.
 * TextResultInfo draws three label chips whose icons come from drawResultIcon by integer type, and
 * drawCloseIcon draws the close cross.
 */
package ru.lansalia.app

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared navy used for titles, hints, the scrim tint and the close icon, often with a lowered
 * alpha.
 */
private val TextSheetNavy = Color(0xFF051350)
/**
 * Every text in the sheet uses this family, which registers a single entry from the onest_variable
 * resource at Normal weight.
 */
private val TextSheetOnest = FontFamily(
    Font(R.font.onest_variable, weight = FontWeight.Normal)
)

/**
 * The sheet stays composed even while hidden, so `visible` only toggles the scrim and drives the
 * enter and exit animations.
 */
@Composable
fun TextInputBottomSheet(
    visible: Boolean,
    maxCharacters: Int = 10_000,
    onClose: () -> Unit,
    onAnalyzeText: (String) -> Unit
) {
    // Remembered outside AnimatedVisibility, so typed text survives hiding and reshowing while
    // this composable stays in composition. Nothing here clears it after a submit or a close.
    var inputText by remember { mutableStateOf("") }
    // The counter label comes from three fixed strings. Any value other than 20_000 or 40_000, the
    // default included, shows "10 000", while the limit actually enforced is always maxCharacters
    // itself.
    val limitLabel = when (maxCharacters) {
        20_000 -> "20 000"
        40_000 -> "40 000"
        else -> "10 000"
    }
    val clipboard = LocalClipboardManager.current
    val configuration = LocalConfiguration.current
    // A width of 360dp gives a scale of 1.0 and 411dp gives about 1.14; widths below about 338dp
    // or above about 418dp are clamped. The height fraction that follows is 0.86 at 640dp of
    // screen height and loses 0.23 per extra 274dp: 777dp gives 0.745, shorter screens stay at
    // 0.86, and from about 926dp up it is clamped to 0.62.
    val sheetScale = (configuration.screenWidthDp / 360f).coerceIn(0.94f, 1.16f)
    // Taller screens give the sheet a smaller share of the height
    val sheetHeightFraction = (0.86f - ((configuration.screenHeightDp - 640f) / 274f) * 0.23f)
        .coerceIn(0.62f, 0.86f)

    // The scrim is placed before the sheet, so the sheet draws on top and receives its own taps.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The scrim appears and disappears instantly while the sheet animates. Because it is
        // clickable without a ripple, a tap anywhere outside the sheet calls onClose and does not
        // reach content behind the Box.
        if (visible) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(TextSheetNavy.copy(alpha = 0.10f))
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onClose
                    )
            )
        }

        // Enter slides up from one full sheet height below over 320ms and fades in over 180ms.
        // Exit slides down over 280ms and fades over 160ms. imePadding sits on this wrapper, so
        // the whole sheet rises above the keyboard.
        AnimatedVisibility(
            visible = visible,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .imePadding(),
            enter = slideInVertically(animationSpec = tween(320)) { fullHeight -> fullHeight } +
                fadeIn(animationSpec = tween(180), initialAlpha = 0f),
            exit = slideOutVertically(animationSpec = tween(280)) { fullHeight -> fullHeight } +
                fadeOut(animationSpec = tween(160), targetAlpha = 0f)
        ) {
            // Only the top corners are rounded, with the radius scaled. The same shape feeds the
            // shadow, background and border so their outlines match.
            val sheetShape = RoundedCornerShape(
                topStart = 30.dp * sheetScale,
                topEnd = 30.dp * sheetScale,
                bottomEnd = 0.dp,
                bottomStart = 0.dp
            )
            // The shadow, background and border are applied before navigationBarsPadding and the
            // inner padding. The gradient therefore fills the full sheet, including the area under
            // the navigation bar, while the content is inset.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(sheetHeightFraction)
                    .shadow(
                        elevation = 14.dp,
                        shape = sheetShape,
                        clip = false
                    )
                    .background(
                        brush = Brush.linearGradient(
                            colors = listOf(
                                Color(0xFFF8FCFF).copy(alpha = 0.98f),
                                Color(0xFFEEF8FF).copy(alpha = 0.98f),
                                Color(0xFFE6F4FF).copy(alpha = 0.98f)
                            )
                        ),
                        shape = sheetShape
                    )
                    .border(1.dp, Color.White.copy(alpha = 0.82f), sheetShape)
                    .navigationBarsPadding()
                    .padding(start = 18.dp * sheetScale, top = 4.dp * sheetScale, end = 18.dp * sheetScale, bottom = 18.dp * sheetScale)
            ) {
                // A purely visual handle; no drag gesture is attached, so the sheet closes only
                // through the close button or the scrim.
                Box(
                    Modifier
                        .align(Alignment.CenterHorizontally)
                        .width(44.dp * sheetScale)
                        .height(5.dp * sheetScale)
                        .background(Color(0xFF8AB8E9).copy(alpha = 0.48f), RoundedCornerShape(10.dp))
                )
                Spacer(Modifier.height(2.dp))
                // The close button has the same ripple-free behavior as the scrim and calls the
                // same onClose.
                Box(
                    modifier = Modifier
                        .align(Alignment.End)
                        .size(38.dp * sheetScale)
                        .background(Color.White.copy(alpha = 0.55f), CircleShape)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = onClose
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // The canvas is scaled, so the cross drawn inside it grows with sheetScale.
                    Canvas(Modifier.size(15.dp * sheetScale)) { drawCloseIcon() }
                }
                Text(
                    text = "Вставить текст",
                    color = TextSheetNavy,
                    fontSize = 25.8.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = TextSheetOnest
                )
                Spacer(Modifier.height(3.dp))
                Text(
                    text = "Добавьте текст — FRAZO выделит главное, задачи и смысл",
                    color = TextSheetNavy.copy(alpha = 0.44f),
                    fontSize = 14.6.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = TextSheetOnest,
                    lineHeight = 19.8.sp
                )
                Spacer(Modifier.height(15.dp))
                // The input card has a fixed scaled height of 220dp. The text field takes the
                // leftover space through its weight, and the paste/counter row sits below it.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height((220.dp * sheetScale))
                        .background(Color.White.copy(alpha = 0.53f), RoundedCornerShape(22.dp))
                        .border(1.dp, Color.White.copy(alpha = 0.74f), RoundedCornerShape(22.dp))
                        .padding(15.dp * sheetScale)
                ) {
                    // An edit that would exceed maxCharacters is dropped entirely rather than
                    // truncated. For example, pasting 500 characters through the system menu into
                    // 9,800 existing ones leaves the text unchanged, unlike the paste button,
                    // which cuts the clipboard text down.
                    BasicTextField(
                        value = inputText,
                        onValueChange = { newValue ->
                            if (newValue.length <= maxCharacters) {
                                // The accepted value replaces the state, which recomposes the
                                // counter, the placeholder and the analyze enablement.
                                inputText = newValue
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        textStyle = TextStyle(
                            color = TextSheetNavy,
                            fontSize = 15.1.sp,
                            fontWeight = FontWeight.Normal,
                            fontFamily = TextSheetOnest,
                            lineHeight = 20.9.sp
                        ),
                        decorationBox = { innerTextField ->
                            Box(modifier = Modifier.fillMaxSize()) {
                                // The placeholder shows only for an exactly empty string; a single
                                // space hides it even though the analyze button stays disabled.
                                if (inputText.isEmpty()) {
                                    Text(
                                        text = "Вставьте или напишите текст...",
                                        color = TextSheetNavy.copy(alpha = 0.32f),
                                        fontSize = 15.1.sp,
                                        fontWeight = FontWeight.Normal,
                                        fontFamily = TextSheetOnest
                                    )
                                }
                                // decorationBox must call innerTextField exactly once. It is drawn
                                // after the placeholder, in the same Box, so the cursor overlays
                                // the hint.
                                innerTextField()
                            }
                        }
                    )

                    Spacer(Modifier.height(8.dp))

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Remembered so the same interaction source persists across
                        // recompositions; with indication null it drives no visual feedback.
                        val pasteInteraction = remember { MutableInteractionSource() }
                        // The clipboard is read only at tap time. A null clip or whitespace-only
                        // text leaves the current input untouched.
                        Box(
                            modifier = Modifier
                                .height(38.dp)
                                .shadow(3.dp, RoundedCornerShape(18.dp), clip = false)
                                .background(
                                    brush = Brush.verticalGradient(
                                        colors = listOf(
                                            Color(0xFF45B9FF).copy(alpha = 0.94f),
                                            Color(0xFF168AF5).copy(alpha = 0.94f),
                                            Color(0xFF0875E9).copy(alpha = 0.94f)
                                        )
                                    ),
                                    shape = RoundedCornerShape(18.dp)
                                )
                                .border(1.dp, Color.White.copy(alpha = 0.55f), RoundedCornerShape(18.dp))
                                .clickable(
                                    interactionSource = pasteInteraction,
                                    indication = null,
                                    onClick = {
                                        val clipText = clipboard.getText()?.text.orEmpty()
                                        if (clipText.isNotBlank()) {
                                            // The paste replaces the whole input rather than
                                            // inserting at the cursor. take keeps the first
                                            // maxCharacters characters, so 12,000 clipboard
                                            // characters with the default limit become the first
                                            // 10,000.
                                            inputText = clipText.take(maxCharacters)
                                        }
                                    }
                                )
                                .padding(horizontal = 14.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = "Вставить из буфера",
                                color = Color.White,
                                fontSize = 13.4.sp,
                                fontWeight = FontWeight.Medium,
                                fontFamily = TextSheetOnest
                            )
                        }

                        // The weighted spacer pushes the counter to the right edge, whatever the
                        // paste button's width.
                        Spacer(Modifier.weight(1f))

                        // length counts UTF-16 chars, the same measure the cap uses, producing
                        // text such as "120 / 10 000".
                        Text(
                            text = "${inputText.length} / $limitLabel",
                            color = TextSheetNavy.copy(alpha = 0.34f),
                            fontSize = 12.3.sp,
                            fontWeight = FontWeight.Normal,
                            fontFamily = TextSheetOnest
                        )
                    }
                }

                Spacer(Modifier.height(14.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // These chips are informational and not clickable. The integer picks the icon
                    // in drawResultIcon, and the equal weights split the row into three equal
                    // widths.
                    TextResultInfo(Modifier.weight(1f), 0, "Главное")
                    TextResultInfo(Modifier.weight(1f), 1, "Задачи")
                    TextResultInfo(Modifier.weight(1f), 2, "Ответ")
                }

                Spacer(Modifier.height(16.dp))

                val analyzeInteraction = remember { MutableInteractionSource() }
                // Whitespace-only input disables the button. Only clicks change; the gradient and
                // label look the same in both states.
                val analyzeEnabled = inputText.isNotBlank()
                // onClick sends the trimmed text, so "  hello \n" reaches onAnalyzeText as
                // "hello", while the stored input keeps its surrounding whitespace.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp * sheetScale)
                        .shadow(5.dp, RoundedCornerShape(18.dp), clip = false)
                        .background(
                            brush = Brush.verticalGradient(
                                colors = listOf(
                                    Color(0xFF45B9FF),
                                    Color(0xFF168AF5),
                                    Color(0xFF0875E9)
                                )
                            ),
                            shape = RoundedCornerShape(18.dp)
                        )
                        .clickable(
                            interactionSource = analyzeInteraction,
                            indication = null,
                            enabled = analyzeEnabled,
                            onClick = { onAnalyzeText(inputText.trim()) }
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "Разобрать текст",
                        color = Color.White,
                        fontSize = 15.7.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = TextSheetOnest
                    )
                }
            }
        }
    }
}

/**
 * Renders one rounded chip with an icon and a label. The caller's modifier comes first, so its
 * weight is applied before this chip's own height, shadow and padding.
 */
@Composable
private fun TextResultInfo(
    modifier: Modifier = Modifier,
    type: Int,
    text: String
) {
    Row(
        modifier = modifier
            .height(38.dp)
            .shadow(4.dp, RoundedCornerShape(18.dp), clip = false)
            .background(
                brush = Brush.linearGradient(
                    colors = listOf(
                        Color(0xFFF8FCFF).copy(alpha = 0.96f),
                        Color(0xFFEEF8FF).copy(alpha = 0.96f),
                        Color(0xFFE6F4FF).copy(alpha = 0.96f)
                    )
                ),
                shape = RoundedCornerShape(18.dp)
            )
            .border(1.dp, Color.White.copy(alpha = 0.80f), RoundedCornerShape(18.dp))
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon canvas stays at 21dp and does not follow sheetScale, unlike the sheet's other
        // controls.
        Canvas(Modifier.size(21.dp)) { drawResultIcon(type) }
        Spacer(Modifier.width(7.dp))
        // maxLines = 1 keeps a long label on a single line inside the fixed 38dp chip height.
        Text(
            text = text,
            color = TextSheetNavy.copy(alpha = 0.78f),
            fontSize = 13.4.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = TextSheetOnest,
            maxLines = 1
        )
    }
}

/**
 * Draws two diagonals between 15% and 85% of the canvas on each axis, with a 2dp stroke converted
 * to pixels. On the 15dp canvas at scale 1.0, each line spans 10.5dp horizontally and vertically.
 */
private fun DrawScope.drawCloseIcon() {
    val color = TextSheetNavy.copy(alpha = 0.58f)
    val stroke = 2.dp.toPx()
    val w = size.width
    val h = size.height
    drawLine(color, Offset(w * 0.15f, h * 0.15f), Offset(w * 0.85f, h * 0.85f), stroke, StrokeCap.Round)
    drawLine(color, Offset(w * 0.85f, h * 0.15f), Offset(w * 0.15f, h * 0.85f), stroke, StrokeCap.Round)
}

/**
 * The type chooses the glyph: 0 draws three horizontal strokes, 1 draws a ring with a check mark,
 * and any other value, 2 included, falls to the else branch.
 */
private fun DrawScope.drawResultIcon(type: Int) {
    val color = Color(0xFF168AF5)
    val stroke = 2.4.dp.toPx()
    val w = size.width
    val h = size.height

    when (type) {
        0 -> {
            // The strokes share a left edge at 15% of the width and end at different points (85%,
            // 72% and 82%), at 28%, 50% and 72% of the height.
            drawLine(color, Offset(w * 0.15f, h * 0.28f), Offset(w * 0.85f, h * 0.28f), stroke, StrokeCap.Round)
            drawLine(color, Offset(w * 0.15f, h * 0.50f), Offset(w * 0.72f, h * 0.50f), stroke, StrokeCap.Round)
            drawLine(color, Offset(w * 0.15f, h * 0.72f), Offset(w * 0.82f, h * 0.72f), stroke, StrokeCap.Round)
        }
        1 -> {
            // The ring radius is 40% of the smaller side, which is 8.4dp on the 21dp canvas. The
            // check mark is a two-segment polyline down to (0.44, 0.65) and back up to (0.72,
            // 0.35).
            drawCircle(color, radius = size.minDimension * 0.40f, center = center, style = Stroke(width = stroke))
            drawLine(color, Offset(w * 0.29f, h * 0.51f), Offset(w * 0.44f, h * 0.65f), stroke, StrokeCap.Round)
            drawLine(color, Offset(w * 0.44f, h * 0.65f), Offset(w * 0.72f, h * 0.35f), stroke, StrokeCap.Round)
        }
        else -> {
            // Two full-span crossing lines from 8% to 92% of each axis, plus a ring of radius 18%
            // of the smaller side (about 3.8dp on 21dp) around the shared center.
            drawLine(color, Offset(w * 0.50f, h * 0.08f), Offset(w * 0.50f, h * 0.92f), stroke, StrokeCap.Round)
            drawLine(color, Offset(w * 0.08f, h * 0.50f), Offset(w * 0.92f, h * 0.50f), stroke, StrokeCap.Round)
            drawCircle(color, radius = size.minDimension * 0.18f, center = center, style = Stroke(width = stroke))
        }
    }
}
