/*
 * On the free plan the export of a history entry produces only TXT: PDF, DOCX, JPG and SRT are
 * tapped first, yet the share is plain text, the exports folder holds only the TXT file and no
 * second share follows.
 */
package ru.lansalia.app

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExportGateTest {
    @get:Rule
    val app = AppRule {
        // Each test has its own cache folder, so folders FileProvider remembers from an earlier
        // test are dropped.
        forgetSharedFolders()
        HistoryStore.addFileAnalysis(context, planning, "planerka.m4a")
    }

    @Test
    fun freePlanExportsOnlyTxt() {
        app.openFromHistory("Планёрка")
        app.tapLabel("Экспорт")
        for (locked in listOf("PDF", "DOCX", "JPG", "SRT")) app.tapLabel(locked)
        app.tapLabel("TXT")
        assertEquals("text/plain", app.awaitShared().type)
        assertEquals(listOf("Планёрка.txt"), File(app.context.cacheDir, "exports").list()!!.toList())
        assertNull(app.nextShared())
    }
}
