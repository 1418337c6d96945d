/*
 * Names three kinds of history row: record, file and text.
 */
package ru.lansalia.app

enum class HistoryItemType {
    Record,
    File,
    Text,
}
