package ru.lansalia.app

/**
 * The five file formats offered by ResultExportSheet and written by ResultExporter.
 */
enum class ResultExportFormat { TXT, PDF, DOCX, JPG, SRT }
