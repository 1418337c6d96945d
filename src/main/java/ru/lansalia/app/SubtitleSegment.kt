/*
 * Holds one subtitle cue: its text with start and end times in milliseconds.
 */
package ru.lansalia.app

data class SubtitleSegment(
    val startMs: Long = 0L,
    val endMs: Long = 0L,
    val text: String = ""
)
