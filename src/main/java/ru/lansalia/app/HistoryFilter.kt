/*
 * Defines the history filter choices, each carrying its Russian title text.
 */
package ru.lansalia.app

enum class HistoryFilter(val title: String) {
    All("Все"),
    Records("Записи"),
    Files("Файлы"),
    Text("Текст")
}
