package ru.lansalia.app

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

// Home screen: header with the minutes balance, the workspace area and the bottom navigation.
// The content behind blurs while the upload or text sheet is open.
@Composable
private fun FrazoHomeContent(
    usage: FrazoUsage?,
    onRecordClick: () -> Unit,
    onStartProcessing: (String) -> Unit,
    onAnalyzeTextRequest: (String) -> Unit,
    onAnalyzeFileRequest: (Uri, String, Boolean) -> Unit,
    onAnalyzeLinkRequest: (String) -> Unit,
    onHistoryClick: () -> Unit,
    onSubscriptionClick: () -> Unit,
    onProfileClick: () -> Unit
) {
    // A dash is shown until usage is loaded.
    val minutesText = usage?.let { formatFrazoMinutes(it.availableMinutes) } ?: "—"
    val screenWidth = LocalConfiguration.current.screenWidthDp
    // The width factor is the screen width over 360dp, clamped to 1..1.16, so layouts never shrink
    // below their base size. For example, 360dp or narrower gives 1.0, 411dp gives about 1.14, and
    // 480dp would give 1.33 but is capped at 1.16.
    val uiScale = (screenWidth / 360f).coerceIn(1f, 1.16f)

    var showTextInputSheet by remember { mutableStateOf(false) }
    var showUploadSheet by remember { mutableStateOf(false) }
    var selectedFileName by remember { mutableStateOf<String?>(null) }
    var selectedFileUri by remember { mutableStateOf<String?>(null) }
    var confirmProcessingChecked by remember { mutableStateOf(false) }

    val context = LocalContext.current
    // Recording starts only when the permission is granted. A denial does nothing.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { granted ->
            if (granted) {
                onRecordClick()
            }
        }
    )
    val fileLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument(),
        onResult = { uri ->
            if (uri != null) {
                // OpenDocument returns null when the picker is cancelled, so a cancel keeps any
                // earlier selection.
                selectedFileUri = uri.toString()
                selectedFileName = uri.frazoDisplayName(context)
            }
        }
    )
    // The blur is 2.5dp while either sheet is open and animates over 260ms in both directions.
    val blurRadius by animateDpAsState(
        targetValue = if (showTextInputSheet || showUploadSheet) 2.5.dp else 0.dp,
        animationSpec = tween(durationMillis = 260),
        label = "FrazoHomeBlur"
    )

    Box(
        modifier = Modifier.fillMaxSize()
    ) {
        // Only this inner box is blurred, which includes the bottom navigation bar. The sheets are
        // drawn outside it and stay sharp.
        Box(modifier = Modifier.fillMaxSize().blur(blurRadius)) {
        Image(
            painter = painterResource(id = R.drawable.voice_ai_background),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // The 82dp bottom padding keeps the column clear of the strip where BottomNavigationBar is
        // aligned over it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(start = 22.dp, end = 22.dp, bottom = 82.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(6.dp))

            // The header height scales with the width factor, from 60dp up to about 69.6dp at
            // 1.16.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height((60 * uiScale).dp)
            ) {
                Row(
                    modifier = Modifier.align(Alignment.CenterStart),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Image(
                        painter = painterResource(id = R.drawable.logo_frazo),
                        contentDescription = "FRAZO logo",
                        modifier = Modifier.size((40 * uiScale).dp),
                        contentScale = ContentScale.Fit
                    )
                    // The negative offset pulls the wordmark 4dp (scaled) toward the logo. Offset
                    // moves only the drawing, not the Row's measured size.
                    Image(
                        painter = painterResource(id = R.drawable.slovo_frazo),
                        contentDescription = "FRAZO",
                        modifier = Modifier.width((118 * uiScale).dp).height((29 * uiScale).dp).offset(x = (-4 * uiScale).dp),
                        contentScale = ContentScale.Fit
                    )
                }

                MinutesBadge(
                    text = minutesText,
                    scale = uiScale,
                    modifier = Modifier.align(Alignment.CenterEnd)
                )
            }

            // BoxWithConstraints supplies the maxHeight used to pick the compact workspace layout
            // below 720dp.
            BoxWithConstraints(modifier = Modifier.weight(1f).fillMaxWidth()) {
                FrazoWorkspaceContent(
                    onRecordClick = {
                        val granted = ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.RECORD_AUDIO
                        ) == PackageManager.PERMISSION_GRANTED

                        if (granted) {
                            onRecordClick()
                        } else {
                            // When the permission is missing, recording waits for the launcher
                            // result instead of starting now.
                            launcher.launch(Manifest.permission.RECORD_AUDIO)
                        }
                    },
                    onUploadClick = { showUploadSheet = true },
                    onTextClick = { showTextInputSheet = true },
                    isCompact = maxHeight < 720.dp,
                )
            }

            Spacer(modifier = Modifier.height(5.dp))

        }

        BottomNavigationBar(
            modifier = Modifier.align(Alignment.BottomCenter),
            type = NavType.Home,
            onHistoryClick = onHistoryClick,
            onSubscriptionClick = onSubscriptionClick,
            onProfileClick = onProfileClick
        )
        }

        // Without usage data the upload limit falls back to 10 minutes.
        val maxFileMinutes = usage?.maxFileMinutes ?: 10
        UploadBottomSheet(
            isPro = usage?.planCode?.lowercase() == "pro",
            planName = usage?.planName ?: "Бесплатно",
            maxFileMinutes = maxFileMinutes,
            isProcessingConfirmed = confirmProcessingChecked,
            onProcessingConfirmedChange = { confirmProcessingChecked = it },
            onUpgradeClick = {
                confirmProcessingChecked = false
                showUploadSheet = false
                onSubscriptionClick()
            },
            show = showUploadSheet,
            selectedFileName = selectedFileName,
            onDismiss = {
                selectedFileName = null
                selectedFileUri = null
                confirmProcessingChecked = false
                showUploadSheet = false
            },
            onPickFile = {
                fileLauncher.launch(arrayOf("audio/*", "video/*"))
            },
            onClearFile = {},
            onAnalyze = { link ->
                showUploadSheet = false
                onAnalyzeLinkRequest(link)
            },
            onAnalyzeFile = { languageCode ->
                val audioUri = selectedFileUri
                if (audioUri != null) {
                    // The confirmation flag is captured before the state is reset below. Reading
                    // it after the reset would always pass false to onAnalyzeFileRequest.
                    val effectiveLanguage = languageCode
                    val savedUri = audioUri
                    val processingConfirmed = confirmProcessingChecked
                    selectedFileName = null
                    selectedFileUri = null
                    confirmProcessingChecked = false
                    showUploadSheet = false
                    // onStartProcessing runs before the file request and gets the same language
                    // code.
                    onStartProcessing(effectiveLanguage)
                    // The URI was kept as a string in state, so it is parsed back here.
                    onAnalyzeFileRequest(Uri.parse(savedUri), effectiveLanguage, processingConfirmed)
                }
            }
        )

        // Text length limit depends on the plan.
        val textLimit = when (usage?.planCode?.lowercase()) {
            "pro" -> 40000
            "frazo" -> 20000
            else -> 10000
        }
        // The limit follows the plan code, case-insensitively: 40000 for "pro", 20000 for "frazo",
        // and 10000 otherwise, including when usage is null.
        TextInputBottomSheet(
            show = showTextInputSheet,
            textLimit,
            onDismiss = { showTextInputSheet = false },
            onAnalyze = { text ->
                showTextInputSheet = false
                onAnalyzeTextRequest(text)
            }
        )

    }
}

/**
 * Pill-shaped balance badge. Every size except the border width and corner radius is multiplied by
 * scale. The width grows with the text but never drops below 96dp times scale.
 */
@Composable
private fun MinutesBadge(
    text: String,
    modifier: Modifier = Modifier,
    scale: Float = 1f
) {
    Box(
        modifier = modifier
            .height((42 * scale).dp)
            .widthIn(min = (96 * scale).dp)
            .border(
                width = 1.dp,
                color = Color.White.copy(alpha = 0.14f),
                shape = RoundedCornerShape(28.dp)
            )
            .background(
                color = Color.White.copy(alpha = 0.10f),
                shape = RoundedCornerShape(28.dp)
            )
            .padding(horizontal = (12 * scale).dp),
        contentAlignment = Alignment.Center
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            // The text stays on one line and is clipped rather than ellipsized when it does not
            // fit.
            Text(
                text = text,
                color = Color.White,
                fontSize = rememberFrazoSp(18, scale),
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Clip
            )
            Spacer(modifier = Modifier.width((7 * scale).dp))
            Icon(
                imageVector = Icons.Outlined.Bolt,
                contentDescription = null,
                tint = Color.White,
                modifier = Modifier.size((20 * scale).dp)
            )
        }
    }
}
