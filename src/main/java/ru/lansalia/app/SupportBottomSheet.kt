/*
 * Shows a support panel that slides up from the bottom over a faint navy scrim. The panel holds a
 * title, a hint line, a 255 dp message box with a paste button and a character counter, and a send
 * button. The message lives in one remembered string state. The field, paste action, placeholder,
 * counter and send-button colors all read it, and only the edit callback and the paste action
 * write it, both keeping it within 2000 characters. The caller owns visibility: the scrim and the
 * close circle only call onClose, and the sheet hides once the caller passes visible = false.
 */
package ru.lansalia.app

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Base navy used at different alphas for the scrim, the text, the counter and the close icon.
 */
private val SupportNavy = Color(0xFF071D63)
/**
 * A single Font entry registered at Normal weight backs every piece of text in the sheet,
 * including those that request SemiBold, Medium or Bold.
 */
private val SupportOnest = FontFamily(Font(R.font.onest_variable, FontWeight.Normal))

/**
 * Support bottom sheet:
 * - translucent overlay;
 * - Onest typography;
 * - fixed physical size for the message field.
 */
@Composable
fun SupportBottomSheet(visible: Boolean, onClose: () -> Unit) {
    // Held with remember at the top of the composable, so the typed text survives the sheet
    // closing and reopening for as long as SupportBottomSheet stays in composition.
    val text = remember { mutableStateOf("") }
    // Read here during composition because a CompositionLocal cannot be read inside the paste
    // onClick lambda; the lambda uses this captured value.
    val clipboard = LocalClipboardManager.current

    // Full-screen container, so the scrim and the sheet stack in declaration order with the sheet
    // drawn on top.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // The scrim is composed only while visible, so it disappears at once on hide while the
        // sheet is still animating out.
        if (visible) {
            // Taps outside the sheet call onClose with no ripple (indication = null), and the
            // clickable scrim also keeps those taps from reaching content underneath.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(SupportNavy.copy(alpha = 0.10f))
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClose),
            )
        }

        // imePadding lifts the sheet above the keyboard. The slide lambdas return the full height,
        // so the sheet enters from and exits to a position entirely below its resting place. The
        // fades are shorter than the slides (180 vs 320 ms in, 160 vs 280 ms out), so opacity
        // settles before the motion does.
        AnimatedVisibility(
            visible = visible,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .imePadding(),
            enter = slideInVertically(animationSpec = tween(320)) { it } + fadeIn(animationSpec = tween(180), initialAlpha = 0f),
            exit = slideOutVertically(animationSpec = tween(280)) { it } + fadeOut(animationSpec = tween(160), targetAlpha = 0f),
        ) {
            // Takes 86% of the available height. Background and border share the top-rounded
            // shape, and shadow uses clip = false so content is not clipped. Because
            // navigationBarsPadding and padding come after background, the gradient runs behind
            // the navigation bar while the content is inset.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(0.86f)
                    .shadow(
                        elevation = 14.dp,
                        shape = RoundedCornerShape(topStart = 30.dp, topEnd = 30.dp),
                        clip = false,
                    )
                    .background(
                        Brush.linearGradient(
                            listOf(
                                Color(0xFFF8FCFF).copy(alpha = 0.98f),
                                Color(0xFFEEF8FF).copy(alpha = 0.98f),
                                Color(0xFFE6F4FF).copy(alpha = 0.98f),
                            )
                        ),
                        RoundedCornerShape(topStart = 30.dp, topEnd = 30.dp),
                    )
                    .border(1.dp, Color.White.copy(alpha = 0.82f), RoundedCornerShape(topStart = 30.dp, topEnd = 30.dp))
                    .navigationBarsPadding()
                    .padding(start = 18.dp, end = 18.dp, top = 10.dp, bottom = 18.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Decorative handle bar; it has no drag gesture, so the sheet closes only through
                // onClose.
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .width(44.dp)
                        .height(5.dp)
                        .background(Color(0xFF8AB8E9).copy(alpha = 0.48f), RoundedCornerShape(10.dp)),
                )

                Spacer(Modifier.height(6.dp))

                // Close circle pinned to the end edge, overriding the column's Start alignment; it
                // calls the same onClose as the scrim.
                Box(
                    modifier = Modifier
                        .align(Alignment.End)
                        .size(38.dp)
                        .background(Color.White.copy(alpha = 0.55f), CircleShape)
                        .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClose),
                    contentAlignment = Alignment.Center,
                ) {
                    // Two crossing strokes form the X from 15% to 85% of the 15 dp canvas, that is
                    // 2.25 dp to 12.75 dp. The round caps add half the 2 dp stroke (1 dp), so the
                    // ends still stay inside the canvas.
                    Canvas(modifier = Modifier.size(15.dp)) {
                        val stroke = 2.dp.toPx()
                        drawLine(
                            color = SupportNavy.copy(alpha = 0.58f),
                            start = Offset(size.width * 0.15f, size.height * 0.15f),
                            end = Offset(size.width * 0.85f, size.height * 0.85f),
                            strokeWidth = stroke,
                            cap = StrokeCap.Round,
                        )
                        drawLine(
                            color = SupportNavy.copy(alpha = 0.58f),
                            start = Offset(size.width * 0.85f, size.height * 0.15f),
                            end = Offset(size.width * 0.15f, size.height * 0.85f),
                            strokeWidth = stroke,
                            cap = StrokeCap.Round,
                        )
                    }
                }

                // Sheet title.
                Text(
                    text = "Поддержка FRAZO",
                    color = SupportNavy,
                    fontSize = 23.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = SupportOnest,
                )

                Spacer(Modifier.height(3.dp))

                // Grey hint under the title; lineHeight 18.sp keeps spacing even if the line
                // wraps.
                Text(
                    text = "Опишите вопрос или проблему — мы постараемся помочь",
                    color = SupportNavy.copy(alpha = 0.44f),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = SupportOnest,
                    lineHeight = 18.sp,
                )

                Spacer(Modifier.height(15.dp))

                // Fixed-size message body.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(255.dp)
                        .background(Color.White.copy(alpha = 0.53f), RoundedCornerShape(22.dp))
                        .border(1.dp, Color.White.copy(alpha = 0.74f), RoundedCornerShape(22.dp))
                        .padding(15.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // weight(1f) gives the field whatever height the 255 dp box has left: 255
                    // minus 30 of padding minus the 8 dp spacer minus the 38 dp row leaves 179 dp.
                    // An edit that would exceed 2000 characters is rejected whole, so an oversized
                    // paste through the system menu leaves the text unchanged instead of
                    // truncating it.
                    BasicTextField(
                        value = text.value,
                        onValueChange = { value -> if (value.length <= 2000) text.value = value },
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        textStyle = TextStyle(
                            color = SupportNavy,
                            fontSize = 13.5.sp,
                            fontWeight = FontWeight.Normal,
                            fontFamily = SupportOnest,
                            lineHeight = 19.sp,
                        ),
                        decorationBox = { innerTextField ->
                            Box(Modifier.fillMaxSize()) {
                                // The placeholder shows only while the text is empty. It sits in
                                // the same Box beneath innerTextField, so the cursor appears at
                                // its top-left.
                                if (text.value.isEmpty()) {
                                    Text(
                                        "Опишите вашу проблему...",
                                        color = SupportNavy.copy(alpha = 0.32f),
                                        fontSize = 13.5.sp,
                                        fontFamily = SupportOnest,
                                    )
                                }
                                innerTextField()
                            }
                        }
                    )

                    Spacer(Modifier.height(8.dp))

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(
                            modifier = Modifier
                                .height(38.dp)
                                .shadow(3.dp, RoundedCornerShape(18.dp), clip = false)
                                .background(
                                    Brush.verticalGradient(
                                        listOf(
                                            Color(0xFF45B9FF).copy(alpha = 0.94f),
                                            Color(0xFF168AF5).copy(alpha = 0.94f),
                                            Color(0xFF0875E9).copy(alpha = 0.94f),
                                        )
                                    ),
                                    RoundedCornerShape(18.dp),
                                )
                                .border(1.dp, Color.White.copy(alpha = 0.55f), RoundedCornerShape(18.dp))
                                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                                    // getText() can return null when the clipboard holds no text;
                                    // orEmpty turns that into an empty string.
                                    val pasted = clipboard.getText()?.text.orEmpty()
                                    // A blank clipboard leaves the message untouched. Otherwise
                                    // the clipboard text replaces the whole message rather than
                                    // inserting at the cursor, cut to 2000 characters (2500 pasted
                                    // become the first 2000).
                                    if (pasted.isNotBlank()) text.value = pasted.take(2000)
                                }
                                .padding(horizontal = 14.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = "Вставить из буфера",
                                color = Color.White,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Medium,
                                fontFamily = SupportOnest,
                            )
                        }

                        // Weighted spacer pushes the counter to the row's right edge.
                        Spacer(Modifier.weight(1f))

                        // String.length counts UTF-16 units, so a character outside the Basic
                        // Multilingual Plane, such as many emoji, adds 2. The limit is shown as
                        // fixed text with a space separator.
                        Text(
                            text = "${text.value.length} / 2 000",
                            color = SupportNavy.copy(alpha = 0.34f),
                            fontSize = 11.sp,
                            fontFamily = SupportOnest,
                        )
                    }
                }

                Spacer(Modifier.height(18.dp))

                // Recomputed on every recomposition; whitespace-only text counts as empty. The
                // flag only picks between the vivid and the pale gradient below.
                val canSend = text.value.isNotBlank()
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(44.dp)
                        .shadow(5.dp, RoundedCornerShape(18.dp), clip = false)
                        .background(
                            Brush.verticalGradient(
                                if (canSend) listOf(Color(0xFF45B9FF), Color(0xFF168AF5), Color(0xFF0875E9))
                                else listOf(Color(0xFFB9DDF7), Color(0xFFA8D2F3), Color(0xFF9BC8ED))
                            ),
                            RoundedCornerShape(18.dp),
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // Button label, kept white on both gradients.
                    Text(
                        text = "Отправить",
                        color = Color.White,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = SupportOnest,
                    )
                }
            }
        }
    }
}
