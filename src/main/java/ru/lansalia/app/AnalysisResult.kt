package ru.lansalia.app

/**
 * One analysis of a recording, file, link or text. TranscriptionApi builds it with positional
 * arguments, so the order of the first six fields must stay as it is; subtitle segments are added
 * afterwards with copy and stay empty for text.
 */
data class AnalysisResult(
    val title: String = "",
    val cleanText: String = "",
    val summary: String = "",
    val keyPoints: List<String> = emptyList(),
    val tasks: List<String> = emptyList(),
    val whatTheyWant: String = "",
    val subtitleSegments: List<SubtitleSegment> = emptyList()
)
