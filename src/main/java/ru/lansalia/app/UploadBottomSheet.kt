/*
 * Draws an overlay that fills its parent. While show is true it adds a translucent scrim that
 * dismisses on tap and a bottom sheet that slides and fades in and out. The sheet has a box for
 * the picked file, a speaker-separation row, an analyse button that appears once a file is picked,
 * and a link field with its own button. Every action leaves through a callback, and the file name
 * and toggle state arrive as parameters, so nothing in the sheet changes until the caller stores
 * the new value and passes it back. Padding, corners and some sizes follow a single width-based
 * scale factor, while font sizes stay fixed.
 */
package ru.lansalia.app

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val UploadNavy = Color(0xFF051350)
private val UploadOnest = FontFamily(Font(R.font.onest_variable, FontWeight.Normal))

/**
 * The upload sheet of the home screen: pick an audio or video file, or paste a link. The picked
 * file and the speaker-separation choice live with the caller; only the link text is held here.
 * onAnalyzeFile receives the picked file's name.
 */
@Composable
fun UploadBottomSheet(
    isPro: Boolean,
    planName: String,
    maxFileMinutes: Int,
    isSpeakerSeparationEnabled: Boolean,
    onSpeakerSeparationChange: (Boolean) -> Unit,
    onUpgradeClick: () -> Unit,
    show: Boolean,
    selectedFileName: String?,
    onDismiss: () -> Unit,
    onPickFile: () -> Unit,
    onClearFile: () -> Unit,
    onAnalyze: (String) -> Unit,
    onAnalyzeFile: (String) -> Unit,
) {
    // Remembered outside AnimatedVisibility, so the link survives closing and reopening the sheet,
    // as the text in the text sheet does.
    var link by remember { mutableStateOf("") }
    // Width 360 dp is the 1.0 baseline, kept within 0.94..1.16 as in the text sheet.
    val sheetScale = (LocalConfiguration.current.screenWidthDp / 360f).coerceIn(0.94f, 1.16f)

    // When hidden and the exit animation has ended, this Box holds nothing that handles input, so
    // taps reach whatever lies beneath it.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The scrim is switched directly by show and is not animated: on dismiss it disappears at
        // once while the sheet is still sliding out for 280 ms.
        if (show) {
            // Tapping the scrim closes the sheet, with no ripple.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(UploadNavy.copy(alpha = 0.10f))
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onDismiss
                    )
            )
        }

        // imePadding lifts the sheet above an open keyboard. The slide offset of fullHeight means
        // the sheet enters from, and leaves to, a position entirely below its resting place.
        AnimatedVisibility(
            visible = show,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .imePadding(),
            enter = slideInVertically(animationSpec = tween(320)) { fullHeight -> fullHeight } +
                fadeIn(animationSpec = tween(180), initialAlpha = 0f),
            exit = slideOutVertically(animationSpec = tween(280)) { fullHeight -> fullHeight } +
                fadeOut(animationSpec = tween(160), targetAlpha = 0f)
        ) {
            // Worked scale: on a 400 dp screen the factor is 400 / 360 ≈ 1.11, giving corners of
            // about 33 dp; on a 320 dp screen 0.89 is raised to 0.94, giving about 28 dp.
            val sheetShape = RoundedCornerShape(topStart = 30.dp * sheetScale, topEnd = 30.dp * sheetScale)
            // Modifier order matters here. navigationBarsPadding comes after the background, so
            // the sheet's colour reaches behind the navigation bar while the content stays above
            // it. verticalScroll comes before the padding, so the padding scrolls with the
            // content.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .shadow(elevation = 14.dp, shape = sheetShape, clip = false)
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
                    // Taps that miss a control stay in the sheet instead of reaching the scrim.
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
                    .navigationBarsPadding()
                    // On a short screen, or above the keyboard, the sheet scrolls instead of
                    // pushing its top off the screen.
                    .verticalScroll(rememberScrollState())
                    .padding(start = 18.dp * sheetScale, top = 4.dp * sheetScale, end = 18.dp * sheetScale, bottom = 18.dp * sheetScale)
            ) {
                // The handle is only drawn and has no gesture attached; the sheet closes through
                // the close button or a tap on the scrim.
                Box(
                    Modifier
                        .align(Alignment.CenterHorizontally)
                        .width(44.dp * sheetScale)
                        .height(5.dp * sheetScale)
                        .background(Color(0xFF8AB8E9).copy(alpha = 0.48f), RoundedCornerShape(10.dp))
                )
                Spacer(Modifier.height(2.dp))
                // Aligned to End inside the column, so the close button sits at the right edge
                // just below the handle.
                UploadCloseButton(Modifier.align(Alignment.End).size(38.dp * sheetScale), 15.dp * sheetScale, onDismiss)
                // Font sizes are fixed in sp and ignore sheetScale; only spacing, shapes and some
                // control sizes follow the screen width.
                Text(
                    text = "Загрузить файл",
                    color = UploadNavy,
                    fontSize = 25.8.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = UploadOnest
                )
                Spacer(Modifier.height(3.dp))
                // The minute limit and plan name are only displayed here; this sheet does not
                // check a file's length against them.
                Text(
                    text = "Аудио или видео до $maxFileMinutes мин · $planName",
                    color = UploadNavy.copy(alpha = 0.44f),
                    fontSize = 14.6.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = UploadOnest,
                    lineHeight = 19.8.sp
                )
                Spacer(Modifier.height(15.dp))

                // File box: the picked name with a clear button, or the pick button.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.White.copy(alpha = 0.53f), RoundedCornerShape(22.dp))
                        .border(1.dp, Color.White.copy(alpha = 0.74f), RoundedCornerShape(22.dp))
                        .padding(15.dp * sheetScale),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Only null counts as no file. An empty string takes the other branch and
                    // shows an empty name next to the clear button.
                    if (selectedFileName == null) {
                        Text(
                            text = "Файл не выбран",
                            color = UploadNavy.copy(alpha = 0.44f),
                            fontSize = 15.1.sp,
                            fontWeight = FontWeight.Normal,
                            fontFamily = UploadOnest
                        )
                        Spacer(Modifier.height(10.dp))
                        // The pick button is always enabled; opening the picker and setting
                        // selectedFileName are up to the caller.
                        UploadImageButton(R.drawable.upload_file, "Выбрать файл", enabled = true, onClick = onPickFile)
                    } else {
                        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            // The weight gives the name whatever width the clear button leaves, so
                            // a long name is cut with an ellipsis instead of pushing the button
                            // out of the row.
                            Text(
                                text = selectedFileName,
                                modifier = Modifier.weight(1f),
                                color = UploadNavy,
                                fontSize = 15.7.sp,
                                fontWeight = FontWeight.SemiBold,
                                fontFamily = UploadOnest,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            Spacer(Modifier.width(8.dp))
                            // This clear button has fixed sizes, unlike the scaled close button at
                            // the top of the sheet.
                            UploadCloseButton(Modifier.size(32.dp), 12.dp, onClearFile)
                        }
                    }
                }

                Spacer(Modifier.height(12.dp))
                // The toggle sends the opposite of the value passed in, so the switch changes only
                // after the caller stores that value and recomposes with it.
                SpeakerSeparationRow(
                    isPro = isPro,
                    enabled = isSpeakerSeparationEnabled,
                    onToggle = { onSpeakerSeparationChange(!isSpeakerSeparationEnabled) },
                    onProRequired = onUpgradeClick
                )

                // The button exists only while a file is picked, and it passes on the same name
                // shown in the file box.
                if (selectedFileName != null) {
                    Spacer(Modifier.height(14.dp))
                    // The height follows sheetScale while the corner radius stays at 18 dp. The
                    // click is added after the background, so the whole gradient area is tappable,
                    // with no ripple.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(50.dp * sheetScale)
                            .shadow(5.dp, RoundedCornerShape(18.dp), clip = false)
                            .background(
                                brush = Brush.verticalGradient(listOf(Color(0xFF45B9FF), Color(0xFF168AF5), Color(0xFF0875E9))),
                                shape = RoundedCornerShape(18.dp)
                            )
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                onClick = { onAnalyzeFile(selectedFileName) }
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "Разобрать файл",
                            color = Color.White,
                            fontSize = 15.7.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = UploadOnest
                        )
                    }
                }

                Spacer(Modifier.height(18.dp))
                Text(
                    text = "Или ссылка на видео",
                    color = UploadNavy.copy(alpha = 0.70f),
                    fontSize = 14.6.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = UploadOnest
                )
                Spacer(Modifier.height(8.dp))
                // The field stays on one line. Every edit is stored in link, which both the
                // placeholder and the button below read.
                BasicTextField(
                    value = link,
                    onValueChange = { link = it },
                    singleLine = true,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.White.copy(alpha = 0.53f), RoundedCornerShape(18.dp))
                        .border(1.dp, Color.White.copy(alpha = 0.74f), RoundedCornerShape(18.dp))
                        .padding(horizontal = 15.dp, vertical = 14.dp),
                    textStyle = TextStyle(
                        color = UploadNavy,
                        fontSize = 15.1.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = UploadOnest
                    ),
                    decorationBox = { innerTextField ->
                        Box {
                            // The placeholder is drawn first in the Box, so the field's text and
                            // cursor appear over it. It disappears as soon as any character, even
                            // a space, is typed.
                            if (link.isEmpty()) {
                                Text(
                                    text = "https://...",
                                    color = UploadNavy.copy(alpha = 0.32f),
                                    fontSize = 15.1.sp,
                                    fontWeight = FontWeight.Normal,
                                    fontFamily = UploadOnest
                                )
                            }
                            innerTextField()
                        }
                    }
                )
                Spacer(Modifier.height(12.dp))
                // A blank link keeps the button inactive; the link is checked when it is analysed.
                UploadImageButton(
                    R.drawable.upload_link,
                    "Разобрать ссылку",
                    enabled = link.isNotBlank(),
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    onClick = { onAnalyze(link.trim()) }
                )
            }
        }
    }
}

/**
 * fillMaxWidth(0.62f) is applied after the caller's modifier and measures against the parent's
 * width. In a 324 dp column the button is about 201 dp wide and, at 360:110, about 61 dp tall.
 */
@Composable
private fun UploadImageButton(
    resId: Int,
    label: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The drawables are 360 x 110; at 62% of the sheet width they keep that shape.
    Image(
        painter = painterResource(id = resId),
        contentDescription = label,
        alpha = if (enabled) 1f else 0.5f,
        modifier = modifier
            .fillMaxWidth(0.62f)
            .aspectRatio(360f / 110f)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = enabled,
                onClick = onClick
            ),
        contentScale = ContentScale.Fit
    )
}

/**
 * The caller's modifier sets the circle's size. iconSize sets only the cross inside it, so the
 * circle and cross sizes can be chosen separately.
 */
@Composable
private fun UploadCloseButton(modifier: Modifier, iconSize: androidx.compose.ui.unit.Dp, onClick: () -> Unit) {
    Box(
        modifier = modifier
            .background(Color.White.copy(alpha = 0.55f), CircleShape)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        Canvas(Modifier.size(iconSize)) { drawUploadCloseIcon() }
    }
}

/**
 * The speaker-separation switch, styled like the recording screen's "2 спикера" pill. Other plans
 * see the Pro lock, and a tap sends them to the subscription.
 */
@Composable
private fun SpeakerSeparationRow(
    isPro: Boolean,
    enabled: Boolean,
    onToggle: () -> Unit,
    onProRequired: () -> Unit
) {
    // The whole row is one tap target. Without Pro the tap goes to onProRequired and onToggle is
    // never called, so the switch state cannot change.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(46.dp)
            .background(Color.White.copy(alpha = 0.72f), RoundedCornerShape(18.dp))
            .border(1.dp, Color.White.copy(alpha = 0.90f), RoundedCornerShape(18.dp))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = { if (isPro) onToggle() else onProRequired() }
            )
            .padding(horizontal = 15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label is dimmer without Pro (0.48 against 0.80 alpha) to match the locked state.
        Text(
            text = "Разделить спикеров",
            modifier = Modifier.weight(1f),
            color = UploadNavy.copy(alpha = if (isPro) 0.80f else 0.48f),
            fontSize = 13.4.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = UploadOnest
        )
        Spacer(Modifier.width(8.dp))
        // Without Pro the lock text takes the switch's place, so no switch or animation is set up.
        if (!isPro) {
            Text(
                text = "🔒 Только Pro",
                color = UploadNavy.copy(alpha = 0.42f),
                fontSize = 11.2.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = UploadOnest
            )
        } else {
            // When enabled changes, the colour moves from its current value to the new target over
            // 220 ms, the same time as the thumb, so the two animate together.
            val trackColor by animateColorAsState(
                targetValue = if (enabled) Color(0xFF168AF5) else Color(0xFFD5E0EC),
                animationSpec = tween(durationMillis = 220),
                label = "uploadSpeakerTrack"
            )
            // The 36 dp track with 2 dp padding leaves 32 dp, so a 16 dp shift takes the 16 dp
            // thumb to the right end.
            val thumbOffset by animateDpAsState(
                targetValue = if (enabled) 16.dp else 0.dp,
                animationSpec = tween(durationMillis = 220),
                label = "uploadSpeakerThumb"
            )
            // A 10 dp radius is half the 20 dp height, which makes the track a full pill; the 2 dp
            // padding insets the thumb on every side.
            Box(
                modifier = Modifier
                    .width(36.dp)
                    .height(20.dp)
                    .background(trackColor, RoundedCornerShape(10.dp))
                    .padding(2.dp)
            ) {
                // 16 dp is the 20 dp track height less 2 dp above and below, so the thumb touches
                // the padding at top and bottom.
                Box(
                    modifier = Modifier
                        .offset(x = thumbOffset)
                        .size(16.dp)
                        .background(Color.White, CircleShape)
                )
            }
        }
    }
}

/**
 * Each stroke runs corner to corner between 15% and 85% of the canvas. A round cap reaches half
 * the stroke (1 dp) past its end, which stays inside the canvas: 15% of 15 dp is 2.25 dp and 15%
 * of 12 dp is 1.8 dp.
 */
private fun DrawScope.drawUploadCloseIcon() {
    val color = UploadNavy.copy(alpha = 0.58f)
    // The stroke stays 2 dp whatever the icon size, so the smaller 12 dp cross looks heavier for
    // its size.
    val stroke = 2.dp.toPx()
    val w = size.width
    val h = size.height
    drawLine(color, Offset(w * 0.15f, h * 0.15f), Offset(w * 0.85f, h * 0.85f), stroke, StrokeCap.Round)
    drawLine(color, Offset(w * 0.85f, h * 0.15f), Offset(w * 0.15f, h * 0.85f), stroke, StrokeCap.Round)
}
