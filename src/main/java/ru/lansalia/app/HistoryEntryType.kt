/*
 * Lists the four kinds a history entry can be tagged with.
 */
package ru.lansalia.app

enum class HistoryEntryType { RECORD, FILE, VIDEO, TEXT }
