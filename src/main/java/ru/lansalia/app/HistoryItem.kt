/*
 * Bundles one history row's display fields with its analysis result, type, icon and creation time.
 */
package ru.lansalia.app

import androidx.compose.ui.graphics.Color

data class HistoryItem(
    val id: String,
    val title: String,
    val meta: String,
    val preview: String,
    val accentColor: Color,
    val iconType: HistoryIconType,
    val type: HistoryItemType,
    val result: AnalysisResult,
    val createdAt: Long,
)
