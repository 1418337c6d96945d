/*
 * Pairs an exported result file with its MIME type string.
 */
package ru.lansalia.app

import java.io.File

data class ExportedResultFile(val file: File, val mimeType: String)
