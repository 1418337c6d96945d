/*
 * Pairs one analysis result with its id, type, title, preview and creation time.
 */
package ru.lansalia.app

data class HistoryEntry(
    val id: String,
    val type: HistoryEntryType,
    val title: String,
    val preview: String,
    val createdAt: Long,
    val result: AnalysisResult
)
