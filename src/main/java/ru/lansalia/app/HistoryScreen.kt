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
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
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
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private val HistoryNavy = Color(0xFF051350)
private val HistoryOnest = FontFamily(Font(R.font.onest_variable, FontWeight.Normal))

/**
 * The history tab: saved analyses, newest first, with a filter row. A swipe to the left reveals
 * delete; a tap opens the entry's result.
 */
@Composable
fun HistoryScreen(
    onBack: () -> Unit,
    onOpenSubscription: () -> Unit,
    onProfile: () -> Unit,
    onOpenItem: (AnalysisResult, String, Long) -> Unit,
) {
    val context = LocalContext.current
    // Read once when the tab opens and again after each delete; nothing else writes history
    // while this screen is shown.
    var entries by remember { mutableStateOf(HistoryStore.load(context)) }
    var filter by remember { mutableStateOf(HistoryFilter.All) }
    val items = remember(entries) { entries.map { it.toHistoryItem() } }
    val visibleItems = items.filter { item ->
        when (filter) {
            HistoryFilter.All -> true
            HistoryFilter.Records -> item.type == HistoryItemType.Record
            HistoryFilter.Files -> item.type == HistoryItemType.File
            HistoryFilter.Text -> item.type == HistoryItemType.Text
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        Image(
            painter = painterResource(id = R.drawable.voice_ai_background),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )

        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            Text(
                text = "История",
                color = HistoryNavy,
                fontSize = 33.6.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = HistoryOnest,
                modifier = Modifier.padding(start = 22.dp, top = 20.dp),
            )

            Spacer(modifier = Modifier.height(14.dp))

            // The four chips share the width equally, so they fit a 320 dp screen too.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                HistoryFilter.entries.forEach { option ->
                    HistoryFilterChip(Modifier.weight(1f), option.title, option == filter) { filter = option }
                }
            }

            Spacer(modifier = Modifier.height(14.dp))

            if (visibleItems.isEmpty()) {
                // The empty state sits in the space left above the bottom navigation bar.
                Box(
                    modifier = Modifier.fillMaxWidth().weight(1f).padding(start = 32.dp, end = 32.dp, bottom = 82.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            text = "Пока пусто",
                            color = HistoryNavy,
                            fontSize = 20.2.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = HistoryOnest,
                        )
                        Spacer(modifier = Modifier.height(6.dp))
                        Text(
                            text = if (filter == HistoryFilter.All) {
                                "Здесь появятся разборы записей, файлов и текстов"
                            } else {
                                "В этом разделе пока нет разборов"
                            },
                            color = HistoryNavy.copy(alpha = 0.52f),
                            fontSize = 14.6.sp,
                            fontWeight = FontWeight.Normal,
                            fontFamily = HistoryOnest,
                            lineHeight = 19.8.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            } else {
                // The 100 dp bottom padding lets the last card scroll clear of the navigation bar.
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 100.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    items(visibleItems) { item ->
                        SwipeDeleteContainer(
                            onDelete = {
                                HistoryStore.delete(context, item.id)
                                entries = HistoryStore.load(context)
                            },
                        ) {
                            HistoryRow(item) {
                                onOpenItem(item.result, item.title, historyDuration(item.result))
                            }
                        }
                    }
                }
            }
        }

        // This is already the history tab, so its tap does nothing; home goes back.
        BottomNavigationBar(
            modifier = Modifier.align(Alignment.BottomCenter),
            selectedType = NavType.History,
            onHomeClick = onBack,
            onHistoryClick = {},
            onCrownClick = onOpenSubscription,
            onProfileClick = onProfile,
        )
    }
}

// History keeps no duration, so the end of the last subtitle segment stands for it; 0 without
// segments.
private fun historyDuration(result: AnalysisResult): Long = result.subtitleSegments.lastOrNull()?.endMs ?: 0L

/**
 * Maps a stored entry to its row: VIDEO is listed under files, with its own icon.
 */
private fun HistoryEntry.toHistoryItem(): HistoryItem {
    val (label, itemType, iconType, accent) = when (type) {
        HistoryEntryType.RECORD -> HistoryRowKind("Запись", HistoryItemType.Record, HistoryIconType.Microphone, Color(0xFF168AF5))
        HistoryEntryType.FILE -> HistoryRowKind("Файл", HistoryItemType.File, HistoryIconType.AudioFile, Color(0xFF7A5CF0))
        HistoryEntryType.VIDEO -> HistoryRowKind("Видео", HistoryItemType.File, HistoryIconType.Video, Color(0xFFF07A2E))
        HistoryEntryType.TEXT -> HistoryRowKind("Текст", HistoryItemType.Text, HistoryIconType.Document, Color(0xFF199653))
    }
    val duration = historyDuration(result)
    val date = SimpleDateFormat("dd.MM.yy, HH:mm", Locale.getDefault()).format(Date(createdAt))
    return HistoryItem(
        id = id,
        title = title,
        meta = if (duration > 0) "$label · $date · ${formatResultDuration(duration)}" else "$label · $date",
        preview = preview,
        accentColor = accent,
        iconType = iconType,
        type = itemType,
        result = result,
        createdAt = createdAt,
    )
}

private data class HistoryRowKind(
    val label: String,
    val type: HistoryItemType,
    val iconType: HistoryIconType,
    val accent: Color,
)

@Composable
private fun HistoryFilterChip(modifier: Modifier, title: String, selected: Boolean, onClick: () -> Unit) {
    // The selected chip takes the blue gradient of the reply style slider; the others stay white.
    val background = if (selected) {
        Brush.verticalGradient(listOf(Color(0xFF53BEFF), Color(0xFF168AF5), Color(0xFF0C6DE7)))
    } else {
        Brush.verticalGradient(listOf(Color.White, Color(0xFFF4FAFF), Color(0xFFEAF5FD)))
    }
    Box(
        modifier = modifier
            .height(38.dp)
            .shadow(elevation = if (selected) 6.dp else 3.dp, shape = RoundedCornerShape(19.dp), clip = false)
            .background(brush = background, shape = RoundedCornerShape(19.dp))
            .border(width = 1.dp, color = Color.White.copy(alpha = if (selected) 0.55f else 0.92f), shape = RoundedCornerShape(19.dp))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = title,
            color = if (selected) Color.White else HistoryNavy,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = HistoryOnest,
        )
    }
}

@Composable
private fun HistoryRow(item: HistoryItem, onClick: () -> Unit) {
    // The 20 dp corners match the red delete area that SwipeDeleteContainer draws behind the row.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .shadow(5.dp, RoundedCornerShape(20.dp), clip = false)
            .background(
                brush = Brush.linearGradient(
                    colors = listOf(
                        Color(0xFFF8FCFF),
                        Color(0xFFEEF8FF),
                        Color(0xFFE6F4FF)
                    )
                ),
                shape = RoundedCornerShape(20.dp)
            )
            .border(width = 1.dp, color = Color.White.copy(alpha = 0.75f), shape = RoundedCornerShape(20.dp))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            )
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .background(item.accentColor.copy(alpha = 0.13f), RoundedCornerShape(14.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Canvas(modifier = Modifier.size(22.dp)) {
                val stroke = 1.8.dp.toPx()
                val color = item.accentColor
                val w = size.width
                val h = size.height
                when (item.iconType) {
                    HistoryIconType.Document, HistoryIconType.AudioFile -> {
                        // A page outline; text lines for a document, sound bars for an audio file.
                        drawRoundRect(color, Offset(w * 0.20f, h * 0.08f), Size(w * 0.60f, h * 0.84f), CornerRadius(2.dp.toPx()), style = Stroke(stroke))
                        if (item.iconType == HistoryIconType.Document) {
                            listOf(0.32f, 0.50f, 0.68f).forEach { y ->
                                drawLine(color, Offset(w * 0.34f, h * y), Offset(w * 0.66f, h * y), stroke, StrokeCap.Round)
                            }
                        } else {
                            listOf(0.36f to 0.18f, 0.50f to 0.30f, 0.64f to 0.12f).forEach { (x, half) ->
                                drawLine(color, Offset(w * x, h * (0.50f - half)), Offset(w * x, h * (0.50f + half)), stroke, StrokeCap.Round)
                            }
                        }
                    }
                    HistoryIconType.Video -> {
                        // A camera body with a lens triangle on its right.
                        drawRoundRect(color, Offset(w * 0.08f, h * 0.26f), Size(w * 0.58f, h * 0.48f), CornerRadius(3.dp.toPx()), style = Stroke(stroke))
                        val lens = Path().apply {
                            moveTo(w * 0.70f, h * 0.50f)
                            lineTo(w * 0.92f, h * 0.32f)
                            lineTo(w * 0.92f, h * 0.68f)
                            close()
                        }
                        drawPath(lens, color, style = Stroke(stroke))
                    }
                    else -> {
                        // A microphone: capsule, holder arc and stand.
                        drawRoundRect(color, Offset(w * 0.36f, h * 0.06f), Size(w * 0.28f, h * 0.52f), CornerRadius(w * 0.14f), style = Stroke(stroke))
                        drawArc(color, 0f, 180f, false, Offset(w * 0.22f, h * 0.30f), Size(w * 0.56f, h * 0.46f), style = Stroke(stroke, cap = StrokeCap.Round))
                        drawLine(color, Offset(w * 0.50f, h * 0.76f), Offset(w * 0.50f, h * 0.94f), stroke, StrokeCap.Round)
                    }
                }
            }
        }

        Spacer(modifier = Modifier.width(12.dp))

        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = item.title,
                color = HistoryNavy,
                fontSize = 16.8.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = HistoryOnest,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(modifier = Modifier.height(2.dp))
            Text(
                text = item.meta,
                color = HistoryNavy.copy(alpha = 0.48f),
                fontSize = 12.9.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = HistoryOnest,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (item.preview.isNotBlank()) {
                Spacer(modifier = Modifier.height(5.dp))
                Text(
                    text = item.preview,
                    color = HistoryNavy.copy(alpha = 0.74f),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = HistoryOnest,
                    lineHeight = 19.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
