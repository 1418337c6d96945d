/*
 * Holds a submitted operation's id, file and options; state defaults to "processing".
 */
package ru.lansalia.app

data class PendingFrazoOperation(
    val operationId: String,
    val fileName: String,
    val speakerSeparation: Boolean,
    val createdAt: Long,
    val state: String = "processing"
)
