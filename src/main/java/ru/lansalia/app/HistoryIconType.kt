/*
 * Enumerates the seven icon kinds available for history items.
 */
package ru.lansalia.app

enum class HistoryIconType {
    Phone,
    Microphone,
    Team,
    Document,
    Voice,
    AudioFile,
    Video
}
