/*
 * Waits 350 ms, then asks the requester to bring its content into view.
 */
package ru.lansalia.app

import androidx.compose.foundation.relocation.BringIntoViewRequester
import kotlinx.coroutines.delay

private suspend fun scrollSupportIntoView(requester: BringIntoViewRequester) {
    delay(350)
    requester.bringIntoView()
}
