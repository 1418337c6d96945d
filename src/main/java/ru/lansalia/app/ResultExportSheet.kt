/*
 * Shows a bottom sheet with a text-sharing button and five export buttons (TXT, PDF, DOCX, JPG,
 * SRT), each drawn as a cropped image. ResultExportSheet decides per format, from planCode and the
 * app's debuggable flag, whether a tap calls onExport or showProNotice. showProNotice toggles a
 * remembered flag through a coroutine, and ProNoticeOverlay fades in and out from that flag. Every
 * button image passes through rememberTrimmedImage, which strips transparent borders once per
 * resource id and call site. GlassFormatButton then sizes itself from the cropped image's aspect
 * ratio.
 */
package ru.lansalia.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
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
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Shared navy used for text, the scrim, the handle bar and the notice shadow, usually through
 * alpha copies.
 */
private val ExportNavy = Color(0xFF071A3D)
private val ExportOnest = FontFamily(Font(R.font.onest_variable, FontWeight.Normal))

/**
 * Opt-in is required because ModalBottomSheet and rememberModalBottomSheetState are experimental
 * Material3 APIs. Tapping a button calls its callback but does not close the sheet; only a dismiss
 * request reaches onDismiss.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ResultExportSheet(
    planCode: String,
    onDismiss: () -> Unit,
    onShareText: () -> Unit,
    onExport: (ResultExportFormat) -> Unit,
    onOpenSubscription: () -> Unit
) {
    val context = LocalContext.current
    // Scales spacing and sizes from a 360dp reference width, clamped. For example, 320dp gives
    // 0.889, raised to 0.94; 411dp gives about 1.14; 480dp gives 1.33, capped at 1.16. Font sizes
    // stay fixed in sp and are not scaled.
    val baseScale = (LocalConfiguration.current.screenWidthDp / 360f).coerceIn(0.94f, 1.16f)
    val scope = rememberCoroutineScope()
    // Skipping the partially expanded state makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Debuggable builds unlock every export, whatever the plan.
    val debugUnlocked = (context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
    // The plan check ignores case, so "PRO" and "Pro" also unlock the PDF, DOCX, JPG and SRT
    // exports.
    val hasProExports = debugUnlocked || planCode.equals("pro", ignoreCase = true)
    // Written by showProNotice and read by ProNoticeOverlay; the remembered value resets when the
    // sheet leaves composition.
    var proNoticeVisible by remember { mutableStateOf(false) }

    // The default drag handle is turned off; a lookalike bar is drawn further down instead.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 30.dp, topEnd = 30.dp),
        containerColor = Color(0xFFEAF6FF),
        scrimColor = ExportNavy.copy(alpha = 0.24f),
        dragHandle = null
    ) {
        // Clipping to the sheet's own top-rounded shape keeps the background image from showing
        // past its corners.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .clip(RoundedCornerShape(topStart = 30.dp, topEnd = 30.dp)),
        ) {
            Image(painter = painterResource(R.drawable.voice_ai_background), contentDescription = null, modifier = Modifier.matchParentSize(), contentScale = ContentScale.Crop)
            Box(Modifier.matchParentSize().background(Color.White.copy(alpha = 0.05f)))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 18.dp * baseScale, top = 10.dp * baseScale, end = 18.dp * baseScale, bottom = 28.dp * baseScale),
            ) {
                // A purely visual handle bar with no gesture handling of its own.
                Box(modifier = Modifier.align(Alignment.CenterHorizontally).width(42.dp * baseScale).height(4.dp * baseScale).background(ExportNavy.copy(alpha = 0.34f), RoundedCornerShape(50.dp)))
                Spacer(Modifier.height(18.dp * baseScale))
                Text("Поделиться и экспорт", color = ExportNavy, fontSize = 22.4.sp, fontWeight = FontWeight.Bold, fontFamily = ExportOnest)
                Spacer(Modifier.height(5.dp * baseScale))
                Text("Сохраните результат в удобном формате", color = ExportNavy.copy(alpha = 0.58f), fontSize = 14.6.sp, fontWeight = FontWeight.Medium, fontFamily = ExportOnest)
                Spacer(Modifier.height(18.dp * baseScale))

                GlassMainButton(baseScale, "Поделиться текстом", "Сообщения, почта и другие приложения", onShareText)
                Spacer(Modifier.height(20.dp * baseScale))
                Text("Экспортировать", color = ExportNavy.copy(alpha = 0.70f), fontSize = 14.6.sp, fontWeight = FontWeight.SemiBold, fontFamily = ExportOnest)
                Spacer(Modifier.height(10.dp * baseScale))

                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(14.dp * baseScale), verticalAlignment = Alignment.Top) {
                    // TXT is never locked for any plan.
                    GlassFormatButton(Modifier.weight(1f), "TXT", "", false) { onExport(ResultExportFormat.TXT) }
                    GlassFormatButton(Modifier.weight(1f), "PDF", "", !hasProExports) { if (hasProExports) onExport(ResultExportFormat.PDF) else showProNotice(scope) { proNoticeVisible = it } }
                }
                Spacer(Modifier.height(14.dp * baseScale))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(14.dp * baseScale), verticalAlignment = Alignment.Top) {
                    // DOCX also opens for the "frazo" plan. Access works out as: pro or debug gets
                    // all five formats, frazo gets TXT and DOCX, and any other plan gets TXT only.
                    GlassFormatButton(
                        modifier = Modifier.weight(1f),
                        title = "DOCX",
                        subtitle = "",
                        locked = !hasProExports && !planCode.equals("frazo", ignoreCase = true),
                        onClick = {
                            if (!hasProExports && !planCode.equals("frazo", ignoreCase = true)) showProNotice(scope) { proNoticeVisible = it } else onExport(ResultExportFormat.DOCX)
                        }
                    )
                    GlassFormatButton(Modifier.weight(1f), "JPG", "", !hasProExports) { if (hasProExports) onExport(ResultExportFormat.JPG) else showProNotice(scope) { proNoticeVisible = it } }
                }
                Spacer(Modifier.height(14.dp * baseScale))
                // The 0.485 width puts the lone SRT button close to the width of each half-row
                // button above, since those share the row minus the 14dp gap.
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    GlassFormatButton(
                        modifier = Modifier.fillMaxWidth(0.485f),
                        title = "SRT",
                        subtitle = "",
                        locked = !hasProExports,
                        onClick = { if (hasProExports) onExport(ResultExportFormat.SRT) else showProNotice(scope) { proNoticeVisible = it } }
                    )
                }
                Spacer(Modifier.height(8.dp))
            }

            // Declared after the Column inside the same Box, so it draws on top of the buttons,
            // centred over them.
            ProNoticeOverlay(
                visible = proNoticeVisible,
                modifier = Modifier.align(Alignment.Center)
            )
        }
    }
}

// Hides the notice, then shows it briefly again so repeated taps restart the animation.
private fun showProNotice(
    scope: CoroutineScope,
    setVisible: (Boolean) -> Unit
) {
    // Runs in the sheet's composition scope, so the sequence is cancelled if the sheet leaves
    // composition.
    scope.launch {
        setVisible(false)
        // A short hidden gap sends the alpha target back to 0 before it returns to 1, so a tap
        // while the notice is already showing still restarts the fade.
        delay(60)
        setVisible(true)
        // The notice stays for 1700ms and then fades out over ProNoticeOverlay's 240ms tween.
        delay(1700)
        setVisible(false)
    }
}

/**
 * Always composed; it is hidden only through alpha, and it has no pointer handlers, so it does not
 * block taps on the buttons underneath.
 */
@Composable
private fun ProNoticeOverlay(
    visible: Boolean,
    modifier: Modifier = Modifier
) {
    // The tween length follows the current target: 320ms when fading in and 240ms when fading out.
    val alpha by animateFloatAsState(
        targetValue = if (visible) 1f else 0f,
        animationSpec = tween(if (visible) 320 else 240),
        label = "frazoProNoticeAlpha"
    )

    // A 300x66 frame stacks three 22dp-rounded layers: a faint navy shadow offset 5dp, a blue glow
    // offset 3dp, and the gradient face with a white border.
    Box(
        modifier = modifier
            .width(300.dp)
            .height(66.dp)
            .graphicsLayer { this.alpha = alpha },
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier
                .width(292.dp)
                .height(58.dp)
                .offset(y = 5.dp)
                .background(ExportNavy.copy(alpha = 0.07f), RoundedCornerShape(22.dp))
        )
        Box(
            modifier = Modifier
                .width(296.dp)
                .height(60.dp)
                .offset(y = 3.dp)
                .background(Color(0xFF62B6E8).copy(alpha = 0.10f), RoundedCornerShape(22.dp))
        )
        Box(
            modifier = Modifier
                .width(300.dp)
                .height(58.dp)
                .background(
                    Brush.horizontalGradient(
                        listOf(
                            Color(0xFFD8F2FF).copy(alpha = 0.96f),
                            Color(0xFFBDE5FF).copy(alpha = 0.92f),
                            Color(0xFFCFEFFF).copy(alpha = 0.94f)
                        )
                    ),
                    RoundedCornerShape(22.dp)
                )
                .border(1.dp, Color.White.copy(alpha = 0.96f), RoundedCornerShape(22.dp)),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "Доступно в Pro версии",
                color = ExportNavy,
                fontSize = 15.7.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = ExportOnest
            )
        }
    }
}


// Loads a drawable and crops away its transparent border, keeping a small margin.
@Composable
private fun rememberTrimmedImage(resId: Int): ImageBitmap {
    val context = LocalContext.current
    // Keyed on resId, so decoding and the pixel scan run once per id at each call site, not on
    // every recomposition.
    return remember(resId) {
        val original = BitmapFactory.decodeResource(context.resources, resId)
        val width = original.width
        val height = original.height
        // Holds one Int per pixel; a 1000x500 drawable needs 500,000 ints, about 2 MB, for the
        // scan.
        val pixels = IntArray(width * height)
        original.getPixels(pixels, 0, width, 0, 0, width, height)

        // Bounds start inverted, so the first visible pixel pulls all four in; if no pixel
        // qualifies, right stays -1, below left.
        var left = width
        var top = height
        var right = -1
        var bottom = -1
        val alphaThreshold = 8

        for (y in 0 until height) {
            val rowOffset = y * width
            for (x in 0 until width) {
                // An unsigned shift by 24 takes the alpha byte of the ARGB int as 0..255. Pixels
                // with alpha of 8 or less count as transparent.
                val alpha = pixels[rowOffset + x] ushr 24
                if (alpha > alphaThreshold) {
                    if (x < left) left = x
                    if (x > right) right = x
                    if (y < top) top = y
                    if (y > bottom) bottom = y
                }
            }
        }

        // An image with no pixel above the threshold is returned uncropped.
        if (right < left || bottom < top) {
            original.asImageBitmap()
        } else {
            // The margin is 1.2% of the shorter side, never below 2px. A 400x200 image gives 2.4,
            // truncated to 2; a 1000x600 image gives 7.
            val padding = (minOf(width, height) * 0.012f).toInt().coerceAtLeast(2)
            val cropLeft = (left - padding).coerceAtLeast(0)
            val cropTop = (top - padding).coerceAtLeast(0)
            // right and bottom are inclusive indices, so they are capped at width-1 and height-1,
            // and the sizes add 1. For example, left 10, right 89 and padding 2 give columns
            // 8..91, a width of 84.
            val cropRight = (right + padding).coerceAtMost(width - 1)
            val cropBottom = (bottom + padding).coerceAtMost(height - 1)
            val cropped = Bitmap.createBitmap(
                original,
                cropLeft,
                cropTop,
                cropRight - cropLeft + 1,
                cropBottom - cropTop + 1
            )
            cropped.asImageBitmap()
        }
    }
}


/**
 * Draws the k6 image at full width and 88dp times scale in height, stretched to fit. The title
 * serves only as the accessibility description, and the null indication removes any press ripple.
 */
@Composable
private fun GlassMainButton(scale: Float = 1f, title: String, subtitle: String, onClick: () -> Unit) {
    val bitmap = rememberTrimmedImage(R.drawable.k6)
    val imageModifier = Modifier
        .fillMaxWidth()
        .height(88.dp * scale)
    val interactionSource = remember { MutableInteractionSource() }
    Image(
        bitmap = bitmap,
        contentDescription = title,
        modifier = imageModifier.clickable(interactionSource = interactionSource, indication = null, onClick = onClick),
        contentScale = ContentScale.FillBounds
    )
}

@Composable
private fun GlassFormatButton(
    modifier: Modifier,
    title: String,
    subtitle: String,
    locked: Boolean,
    onClick: () -> Unit
) {
    // Chooses the drawable by the title string; any unrecognised title falls back to k1, the TXT
    // image.
    val resourceId = when (title) {
        "TXT" -> R.drawable.k1
        "PDF" -> R.drawable.k2
        "DOCX" -> R.drawable.k3
        "JPG" -> R.drawable.k4
        "SRT" -> R.drawable.k5
        else -> R.drawable.k1
    }
    val bitmap = rememberTrimmedImage(resourceId)
    // Matching the trimmed bitmap's aspect ratio keeps FillBounds from distorting the image; for
    // example, a 370x200 crop gives 1.85. The 1.85 fallback applies only to a zero-sized bitmap.
    val imageModifier = modifier.aspectRatio(
        if (bitmap.width > 0 && bitmap.height > 0) bitmap.width.toFloat() / bitmap.height.toFloat() else 1.85f
    )
    val interactionSource = remember { MutableInteractionSource() }
    Image(
        bitmap = bitmap,
        contentDescription = title,
        modifier = imageModifier.clickable(interactionSource = interactionSource, indication = null, onClick = onClick),
        contentScale = ContentScale.FillBounds
    )
}
