/*
 * Draws the page for one analysis result over a cropped full-screen background image. The page has
 * a back chevron, a one-line title with an optional duration, a scrolling column of white cards
 * built from the result's sections, and three image buttons. The section list is rebuilt only when
 * a different result arrives, so recompositions reuse it. The export button sets a local flag that
 * shows the export sheet on top of everything, and dismissing the sheet clears the flag. Each
 * export the sheet requests runs as a coroutine on this screen's scope, with the current context,
 * title and result.
 */
package ru.lansalia.app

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
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

private val ResultNavy = Color(0xFF051350)
private val ResultOnest = FontFamily(Font(R.font.onest_variable, FontWeight.Normal))

/**
 * Shows one analysis: its sections under the same headers as the shared text, then the clean
 * text, with the reply, share and export actions below. planCode only reaches the export sheet,
 * which decides which formats are open.
 */
@Composable
fun ResultScreen(
    title: String,
    result: AnalysisResult,
    durationMs: Long?,
    planCode: String,
    onBack: () -> Unit,
    onOpenReply: () -> Unit,
    onShare: () -> Unit,
    onOpenSubscription: () -> Unit,
) {
    // Captured during composition and handed to runResultExport later, when the sheet asks for an
    // export.
    val context = LocalContext.current
    // The scope from rememberCoroutineScope is cancelled when this screen leaves the composition,
    // so an export still running at that moment is cancelled with it.
    val scope = rememberCoroutineScope()
    // Held with plain remember rather than rememberSaveable, so recreating the activity (for
    // example on rotation) starts again with the sheet closed.
    var showExportSheet by remember { mutableStateOf(false) }
    // Keyed on result: a new result recomputes the sections, while other recompositions reuse the
    // list already built.
    val sections = remember(result) { resultSections(result) }

    // Box draws its children in order, so the background image is at the bottom and the export
    // sheet, added last, covers everything else.
    Box(modifier = Modifier.fillMaxSize()) {
        Image(
            painter = painterResource(id = R.drawable.voice_ai_background),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )

        // Only this inner Box is inset below the status bar, so the background image above still
        // fills the area behind it.
        Box(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            // Back button, drawn as in the reply screen.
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
                // The chevron's tip is at (28%, 50%) and its ends are at 72% across, near the top
                // and bottom; on this 18 dp canvas that is about 5 dp and 13 dp from the left
                // edge. The 44 dp box around it gives a larger tap area than the drawing.
                Canvas(modifier = Modifier.size(18.dp)) {
                    drawLine(ResultNavy, Offset(size.width * 0.72f, size.height * 0.08f), Offset(size.width * 0.28f, size.height * 0.50f), 2.4.dp.toPx(), StrokeCap.Round)
                    drawLine(ResultNavy, Offset(size.width * 0.28f, size.height * 0.50f), Offset(size.width * 0.72f, size.height * 0.92f), 2.4.dp.toPx(), StrokeCap.Round)
                }
            }

            // The title keeps clear of the back button on both sides and stays on one line. A
            // known duration (from history) is shown under it as m:ss or h:mm:ss.
            Column(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(horizontal = 70.dp)
                    .offset(y = 25.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = title,
                    color = ResultNavy,
                    fontSize = 23.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = ResultOnest,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.Center,
                )
                // A null or non-positive duration leaves out the second line completely, so the
                // title stands alone.
                if (durationMs != null && durationMs > 0) {
                    Text(
                        text = formatResultDuration(durationMs),
                        color = ResultNavy.copy(alpha = 0.52f),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = ResultOnest,
                    )
                }
            }

            // The 96 dp top padding starts the cards below the back button and the title, which
            // sit in the same Box and would otherwise overlap them. The buttons scroll together
            // with the cards.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(start = 16.dp, top = 96.dp, end = 16.dp, bottom = 20.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                // Each section is destructured into header and lines. Every card is followed by 14
                // dp, so the last card plus the 6 dp spacer below leaves 20 dp above the buttons.
                sections.forEach { (header, lines) ->
                    ResultSectionCard(header, lines)
                    Spacer(modifier = Modifier.height(14.dp))
                }

                Spacer(modifier = Modifier.height(6.dp))

                // The image buttons follow the export sheet's grid: two in a row, the third
                // alone and centred at about the width of one of them.
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    // Equal weights split the row width, minus the single 14 dp gap, evenly
                    // between the two buttons.
                    ResultImageButton(R.drawable.otvet, "Ответить", Modifier.weight(1f), onOpenReply)
                    ResultImageButton(R.drawable.podel, "Поделиться", Modifier.weight(1f), onShare)
                }
                Spacer(modifier = Modifier.height(14.dp))
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    // 0.485 of the width comes close to one weighted button: in a 328 dp column
                    // each of the pair is (328 − 14) / 2 = 157 dp, and this one is about 159 dp.
                    ResultImageButton(R.drawable.knopka, "Экспорт", Modifier.fillMaxWidth(0.485f)) { showExportSheet = true }
                }

                Spacer(modifier = Modifier.height(24.dp))
            }
        }

        if (showExportSheet) {
            // onShareText reuses the screen's own share action. Every format the sheet sends
            // starts a separate coroutine, so repeated taps start repeated exports.
            ResultExportSheet(
                planCode = planCode,
                onDismiss = { showExportSheet = false },
                onShareText = onShare,
                onExport = { format -> scope.launch { runResultExport(context, format, title, result) } },
                onOpenSubscription = onOpenSubscription,
            )
        }
    }
}

// A white card with the section header above its lines, styled like the reply screen's sheet.
@Composable
private fun ResultSectionCard(header: String, lines: List<String>) {
    // Shadow, background and border all use the same 22 dp shape. The padding is applied last, so
    // it sits inside the border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(elevation = 3.dp, shape = RoundedCornerShape(22.dp), clip = false)
            .background(color = Color.White.copy(alpha = 0.97f), shape = RoundedCornerShape(22.dp))
            .border(width = 1.dp, color = Color(0xFFDCEAF5), shape = RoundedCornerShape(22.dp))
            .padding(horizontal = 18.dp, vertical = 16.dp),
    ) {
        Text(
            text = header,
            color = ResultNavy,
            fontSize = 18.5.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = ResultOnest,
        )
        // Each line gets an 8 dp gap above it, which also separates the header from the first
        // line; an empty list leaves a card with only its header.
        lines.forEach { line ->
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = line,
                color = ResultNavy.copy(alpha = 0.86f),
                fontSize = 15.7.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = ResultOnest,
                lineHeight = 21.8.sp,
            )
        }
    }
}

/**
 * The caller's modifier comes first, so its width (a weight or a fraction) is fixed before
 * aspectRatio derives the height. The click has no indication, so a press shows no ripple.
 */
@Composable
private fun ResultImageButton(resId: Int, label: String, modifier: Modifier, onClick: () -> Unit) {
    // The drawables are 360 x 110, so the aspect ratio keeps them undistorted at any width.
    Image(
        painter = painterResource(id = resId),
        contentDescription = label,
        modifier = modifier
            .aspectRatio(360f / 110f)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            ),
        contentScale = ContentScale.Fit,
    )
}

// 65 000 ms gives "1:05", and 3 725 000 ms gives "1:02:05".
internal fun formatResultDuration(durationMs: Long): String {
    // Integer division drops the remaining milliseconds, so 65 999 ms still counts as 65 s.
    val totalSeconds = durationMs / 1000
    val hours = totalSeconds / 3600
    // Taking the minutes modulo 60 keeps them below an hour: 3 725 s gives 62 whole minutes, and
    // 62 % 60 = 2.
    val minutes = totalSeconds / 60 % 60
    val seconds = totalSeconds % 60
    // Minutes are padded only after an hour: 545 000 ms gives "9:05", while 3 725 000 ms gives
    // hours 1, minutes 2, seconds 5 and so "1:02:05".
    return if (hours > 0) "%d:%02d:%02d".format(hours, minutes, seconds) else "%d:%02d".format(minutes, seconds)
}
