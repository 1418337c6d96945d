package ru.lansalia.app

import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

private val FrazoBlue     = Color(0xFF087CFF)
private val FrazoNavy     = Color(0xFF071A3D)
private val FrazoGray     = Color(0xFF657B9C)

// Shows the onboarding flow until it has been completed once, then the home content.
@Composable
private fun FrazoHomeScreen(
    usage: FrazoUsage,
    onRecordClick: () -> Unit,
    onStartProcessing: (String) -> Unit,
    onAnalyzeTextRequest: (String) -> Unit,
    onAnalyzeFileRequest: (Uri, String, Boolean) -> Unit,
    onAnalyzeLinkRequest: (String) -> Unit,
    onHistoryClick: () -> Unit,
    onSubscriptionClick: () -> Unit,
    onProfileClick: () -> Unit,
) {
    val context = LocalContext.current
    // Remembered so the preferences lookup is not repeated on every recomposition.
    val prefs = remember { context.getSharedPreferences("frazo_preferences", Context.MODE_PRIVATE) }
    // Read only on first composition. Afterwards only onSkip changes it, and onSkip also stores
    // the flag so later launches open on home content.
    var showOnboarding by remember { mutableStateOf(!prefs.getBoolean("onboarding_completed", false)) }

    // Built once so both branches show the same home content with the same callbacks.
    val homeContent: @Composable () -> Unit = {
        FrazoHomeContent(
            usage                = usage,
            onRecordClick        = onRecordClick,
            onStartProcessing    = onStartProcessing,
            onAnalyzeTextRequest = onAnalyzeTextRequest,
            onAnalyzeFileRequest = onAnalyzeFileRequest,
            onAnalyzeLinkRequest = onAnalyzeLinkRequest,
            onHistoryClick       = onHistoryClick,
            onSubscriptionClick  = onSubscriptionClick,
            onProfileClick       = onProfileClick,
        )
    }

    if (showOnboarding) {
        // Back presses are swallowed while onboarding is shown.
        BackHandler(enabled = true) { }
        // onSkip is the only path here that leaves onboarding, because back presses do nothing.
        FrazoOnboardingFlow(
            content = homeContent,
            onSkip = {
                prefs.edit().putBoolean("onboarding_completed", true).apply()
                showOnboarding = false
            },
        )
    } else {
        homeContent()
    }
}
