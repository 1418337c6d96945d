package ru.lansalia.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.launch
import ru.lansalia.app.ui.theme.LansaLiaTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Auth is initialised before setContent because composition reads
        // FrazoAuth.isEmailSignedIn and getSignedInEmail.
        FrazoAuth.init(applicationContext)
        FrazoBackgroundScheduler.restorePending(applicationContext)

        enableEdgeToEdge()
        setContent {
            LansaLiaTheme {
                AppContent(this@MainActivity)
            }
        }
    }
}

@Composable
private fun AppContent(activity: MainActivity) {
    // Navigation is held entirely in these flags; see navigationState for how one screen is
    // chosen.
    var isRecording by remember { mutableStateOf(false) }
    var isProcessing by remember { mutableStateOf(false) }
    var resultTitle by remember { mutableStateOf("Разбор записи") }
    var showTextInput by remember { mutableStateOf(true) }
    var showResult by remember { mutableStateOf(false) }
    var resultFromHistory by remember { mutableStateOf(false) }
    var resultDuration by remember { mutableStateOf<Long?>(null) }
    var analysisResult by remember { mutableStateOf(AnalysisResult()) }
    var showReply by remember { mutableStateOf(false) }
    var showHistory by remember { mutableStateOf(false) }
    var showSubscription by remember { mutableStateOf(false) }
    var showProfile by remember { mutableStateOf(false) }
    var showEmailIntegration by remember { mutableStateOf(false) }
    var showHelp by remember { mutableStateOf(false) }
    var showPrivacy by remember { mutableStateOf(false) }
    var showAbout by remember { mutableStateOf(false) }
    var showLogin by remember { mutableStateOf(false) }
    var usage by remember { mutableStateOf<FrazoUsage?>(null) }
    val scope = rememberCoroutineScope()

    // Keyed on both flags, so usage reloads on first composition and whenever the result or
    // subscription screen opens or closes, picking up minutes spent or bought.
    LaunchedEffect(showResult, showSubscription) {
        usage = loadUsage()
    }

    // showLogin is not in this list, so while only the login flag is set this handler is disabled
    // and back goes to the system.
    val anyScreenOpen = isRecording || isProcessing || showResult || showReply ||
            showHistory || showSubscription || showProfile || showEmailIntegration ||
            showHelp || showPrivacy || showAbout

    // Branch order decides which flag is cleared when several are set. Screens opened from the
    // profile return to it, reply returns to result, and result returns to history only when
    // opened from there.
    BackHandler(enabled = anyScreenOpen) {
        when {
            showAbout -> {
                showAbout = false
                showProfile = true
            }
            showPrivacy -> {
                showPrivacy = false
                showProfile = true
            }
            showHelp -> {
                showHelp = false
                showProfile = true
            }
            showEmailIntegration -> {
                showEmailIntegration = false
                showProfile = true
            }
            showProfile -> {
                showProfile = false
            }
            showSubscription -> {
                showSubscription = false
            }
            showHistory -> {
                showHistory = false
            }
            showReply -> {
                showReply = false
                showResult = true
            }
            showResult -> {
                showResult = false
                if (resultFromHistory) {
                    resultFromHistory = false
                    showHistory = true
                }
            }
            isProcessing -> {
                isProcessing = false
            }
            isRecording -> {
                isRecording = false
            }
        }
    }

    // Plan chosen before sign-in; the purchase continues once the user is signed in.
    var pendingPurchasePlan by remember { mutableStateOf<String?>(null) }

    // The observer is registered once for the composition's lifetime and removed on dispose so the
    // activity does not keep it. Every resume, including the first, checks for a stored pending
    // payment id; completion runs in the composable's scope and is cancelled if AppContent leaves
    // composition.
    DisposableEffect(Unit) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                val pendingPaymentId = PaymentApi.getPendingPaymentId(activity.applicationContext)
                if (pendingPaymentId != null) {
                    scope.launch {
                        completePendingPayment(
                            paymentId = pendingPaymentId,
                            activity = activity,
                            onPendingPlanChange = { pendingPurchasePlan = it },
                            usage = { usage = it },
                            showSubscription = { showSubscription = it }
                        )
                    }
                }
            }
        }
        activity.lifecycle.addObserver(observer)
        onDispose { activity.lifecycle.removeObserver(observer) }
    }

    var showZeroBalance by remember { mutableStateOf(false) }
    val currentUsage = usage
    // A null usage counts as having balance, so actions stay open before usage first loads. The
    // 0.0001 threshold treats tiny positive remainders as zero, so 0.00005 minutes already blocks
    // recording, files and links.
    val noBalance = currentUsage != null && currentUsage.availableMinutes <= 0.0001

    // This dialog sits outside AnimatedContent, so it overlays whatever screen is current. Its
    // subscription action clears every other flag because subscription ranks below most of them in
    // navigationState.
    if (showZeroBalance) {
        FrazoZeroBalanceDialog(
            onDismiss = { showZeroBalance = false },
            onOpenSubscription = {
                showZeroBalance = false
                showHistory = false
                showLogin = false
                showAbout = false
                showPrivacy = false
                showHelp = false
                showEmailIntegration = false
                showProfile = false
                showReply = false
                showResult = false
                isProcessing = false
                isRecording = false
                showSubscription = true
            }
        )
    }

    // The first open screen in this order is the one shown.
    val navigationState = when {
        showHistory -> "historyScreen"
        showLogin -> "frazoLoginScreen"
        showAbout -> "aboutFrazoScreen"
        showPrivacy -> "privacyPolicyScreen"
        showHelp -> "helpScreen"
        showEmailIntegration -> "emailIntegrationScreen"
        showProfile -> "profileScreen"
        showSubscription -> "subscriptionScreen"
        showReply -> "replyScreen"
        showResult -> "resultScreen"
        isProcessing -> "processingScreen"
        isRecording -> "recordingScreen"
        else -> "home"
    }

    // New screens slide in from the right by a twelfth of the width, old ones slide left by a
    // sixteenth; at 1080 px that is 90 px in and about 67 px out, with exit at 160 ms finishing
    // before the 220 ms enter.
    AnimatedContent(
        targetState = navigationState,
        transitionSpec = {
            fadeIn(animationSpec = tween(220)) + slideInHorizontally(animationSpec = tween(220)) { it / 12 } togetherWith
                fadeOut(animationSpec = tween(160)) + slideOutHorizontally(animationSpec = tween(160)) { -it / 16 }
        },
        label = "FRAZO navigation"
    ) { screen ->
        when (screen) {
            "subscriptionScreen" -> {
                SubscriptionScreen(
                    usage = usage,
                    onBackToPrevious = { showSubscription = false },
                    onOpenHistory = {
                        showSubscription = false
                        showHistory = true
                    },
                    onBackToHome = {
                        showSubscription = false
                        showProfile = true
                    },
                    onPurchasePlan = { planCode ->
                        pendingPurchasePlan = planCode
                        if (FrazoAuth.isEmailSignedIn()) {
                            scope.launch {
                                startFrazoPayment(
                                    activity = activity,
                                    onPendingPlanChange = { pendingPurchasePlan = it },
                                    planCode = planCode
                                )
                            }
                        } else {
                            // Login ranks below history only, so clearing subscription and profile
                            // is not what reveals it; they are cleared so back from login decides
                            // where to return.
                            showSubscription = false
                            showProfile = false
                            showLogin = true
                        }
                    }
                )
            }
            "recordingScreen" -> {
                RecordingScreen(
                    isPro = usage?.planCode?.lowercase() == "pro",
                    onBack = {
                        isRecording = false
                        showSubscription = true
                    },
                    onClose = {
                        isRecording = false
                    },
                    onSaved = { audioUri: Uri, audioFileName: String, isCall: Boolean ->
                        isRecording = false
                        showResult = false
                        showReply = false
                        resultTitle = "Разбор записи"
                        resultDuration = null
                        resultFromHistory = false
                        showTextInput = false
                        isProcessing = true
                        Log.d("FRAZO_RECORD", "Starting real recording analysis: $audioFileName")
                        scope.launch {
                            analyzeRecording(
                                activity = activity,
                                uri = audioUri,
                                fileName = audioFileName,
                                isCall = isCall,
                                noBalance = noBalance,
                                result = { analysisResult = it },
                                processing = { isProcessing = it },
                                showResult = { showResult = it },
                                usage = { usage = it },
                                showZeroBalance = { showZeroBalance = it }
                            )
                        }
                    }
                )
            }
            "profileScreen" -> {
                ProfileScreen(
                    usage = usage,
                    userEmail = FrazoAuth.getSignedInEmail(),
                    onBack = {
                        showProfile = false
                    },
                    onHistory = {
                        showProfile = false
                        showHistory = true
                    },
                    onSubscriptions = {
                        showProfile = false
                        showSubscription = true
                    },
                    onIntegrations = {
                        showProfile = false
                        showEmailIntegration = true
                    },
                    onHelp = {
                        showProfile = false
                        showHelp = true
                    },
                    onPrivacy = {
                        showProfile = false
                        showPrivacy = true
                    },
                    onAbout = {
                        showProfile = false
                        showAbout = true
                    },
                    onLogout = {
                        FrazoAuth.clearAccessToken()
                        scope.launch { usage = loadUsage() }
                    },
                    onLogin = {
                        showProfile = false
                        showLogin = true
                    }
                )
            }
            "historyScreen" -> {
                HistoryScreen(
                    onBack = {
                        showHistory = false
                    },
                    onOpenSubscription = {
                        showHistory = false
                        showSubscription = true
                    },
                    onProfile = {
                        showHistory = false
                        showProfile = true
                    },
                    onOpenItem = { item: AnalysisResult, title: String, duration: Long ->
                        analysisResult = item
                        resultTitle = title
                        resultDuration = duration
                        resultFromHistory = true
                        showHistory = false
                        showResult = true
                    }
                )
            }
            "processingScreen" -> {
                ProcessingScreen(
                    sourceTitle = resultTitle,
                    isTextInput = showTextInput,
                    onBack = {
                        isProcessing = false
                    },
                    onFinished = {
                        isProcessing = false
                        showResult = true
                    }
                )
            }
            "emailIntegrationScreen" -> {
                EmailIntegrationScreen(
                    onBack = {
                        showEmailIntegration = false
                        showProfile = true
                    }
                )
            }
            "replyScreen" -> {
                ReplyScreen(
                    result = analysisResult,
                    onBack = {
                        showReply = false
                        showResult = true
                    }
                )
            }
            "aboutFrazoScreen" -> {
                AboutFrazoScreen(
                    onBack = {
                        showAbout = false
                        showProfile = true
                    }
                )
            }
            "home" -> {
                FrazoHomeScreen(
                    usage = usage,
                    onRecordClick = {
                        if (noBalance) {
                            // With no minutes left the dialog opens instead of the recorder; the
                            // same check guards file and link analysis.
                            showZeroBalance = true
                        } else {
                            // Result and processing rank above recording, so they must be cleared
                            // or the recording screen would not appear.
                            showResult = false
                            isProcessing = false
                            isRecording = true
                        }
                    },
                    onTextClick = { message ->
                        isRecording = false
                        showResult = false
                        resultTitle = message
                        showTextInput = true
                        isProcessing = true
                    },
                    onPasteSubscribe = { message ->
                        isRecording = false
                        showResult = false
                        resultTitle = "Разбор текста"
                        resultDuration = null
                        resultFromHistory = false
                        showTextInput = false
                        isProcessing = true
                        scope.launch {
                            analyzeText(
                                activity = activity,
                                text = message,
                                result = { analysisResult = it },
                                processing = { isProcessing = it },
                                showResult = { showResult = it }
                            )
                        }
                    },
                    onPickAudio = { audioUri: Uri, audioFileName: String, isCall: Boolean ->
                        if (noBalance) {
                            showZeroBalance = true
                        } else {
                            isRecording = false
                            showResult = false
                            showReply = false
                            resultTitle = "Разбор файла"
                            resultDuration = null
                            resultFromHistory = false
                            showTextInput = false
                            isProcessing = true
                            Log.d("FRAZO_TRANSCRIBE", "Starting real file analysis: $audioFileName")
                            scope.launch {
                                analyzeFile(
                                    activity = activity,
                                    uri = audioUri,
                                    fileName = audioFileName,
                                    isCall = isCall,
                                    noBalance = noBalance,
                                    result = { analysisResult = it },
                                    processing = { isProcessing = it },
                                    showResult = { showResult = it },
                                    usage = { usage = it },
                                    showZeroBalance = { showZeroBalance = it }
                                )
                            }
                        }
                    },
                    onOpenLink = { link ->
                        if (noBalance) {
                            showZeroBalance = true
                        } else {
                            isRecording = false
                            showResult = false
                            showReply = false
                            resultTitle = "Разбор ссылки"
                            resultDuration = null
                            resultFromHistory = false
                            showTextInput = false
                            isProcessing = true
                            Log.d("FRAZO_LINK", "Starting real link analysis: $link")
                            scope.launch {
                                analyzeLink(
                                    activity = activity,
                                    link = link,
                                    noBalance = noBalance,
                                    result = { analysisResult = it },
                                    processing = { isProcessing = it },
                                    showResult = { showResult = it },
                                    usage = { usage = it },
                                    showZeroBalance = { showZeroBalance = it }
                                )
                            }
                        }
                    },
                    onHistory = {
                        showHistory = true
                    },
                    onSubscription = {
                        showSubscription = true
                    },
                    onProfile = {
                        showProfile = true
                    }
                )
            }
            "resultScreen" -> {
                ResultScreen(
                    title = resultTitle,
                    result = analysisResult,
                    durationMs = resultDuration,
                    planCode = usage?.planCode ?: "free",
                    onBack = {
                        showResult = false
                        if (resultFromHistory) {
                            // The flag is reset here so a later result opened from recording does
                            // not return to history.
                            resultFromHistory = false
                            showHistory = true
                        }
                    },
                    onOpenReply = {
                        showResult = false
                        showReply = true
                    },
                    onShare = { shareResult(activity, analysisResult, resultTitle) },
                    onOpenSubscription = {
                        showResult = false
                        showSubscription = true
                    }
                )
            }
            "frazoLoginScreen" -> {
                FrazoLoginScreen(
                    onBack = {
                        showLogin = false
                        if (pendingPurchasePlan != null) {
                            pendingPurchasePlan = null
                            showSubscription = true
                        } else {
                            showProfile = true
                        }
                    },
                    onSignIn = {
                        scope.launch {
                            // The pending plan is passed as a getter, so runFrazoLogin reads its
                            // value at the time it needs it rather than at the tap.
                            runFrazoLogin(
                                activity = activity,
                                scope = scope,
                                usage = { usage = it },
                                showLogin = { showLogin = it },
                                showProfile = { showProfile = it },
                                pendingPlan = { pendingPurchasePlan },
                                onPendingPlanChange = { pendingPurchasePlan = it },
                                showSubscription = { showSubscription = it }
                            )
                        }
                    }
                )
            }
            "helpScreen" -> {
                HelpScreen(
                    onBack = {
                        showHelp = false
                        showProfile = true
                    }
                )
            }
            "privacyPolicyScreen" -> {
                PrivacyPolicyScreen(
                    onBack = {
                        showPrivacy = false
                        showProfile = true
                    }
                )
            }
            else -> {}
        }
    }
}

private fun shareResult(
    activity: MainActivity,
    result: AnalysisResult,
    title: String
) {
    // Blank sections are skipped entirely. Title T, summary S and one task a give "T\n\n<summary
    // header>\nS\n\n<tasks header>\n• a\n\nСоздано в FRAZO".
    val text = buildString {
        append(title)

        if (result.summary.isNotBlank()) {
            append("\n\nКоротко\n")
            append(result.summary.trim())
        }

        if (result.whatTheyWant.isNotBlank()) {
            append("\n\nЧто от меня хотят?\n")
            append(result.whatTheyWant.trim())
        }

        if (result.tasks.isNotEmpty()) {
            append("\n\nЗадачи\n")
            result.tasks.forEach { task ->
                append("• ")
                append(task.trim())
                append("\n")
            }
        }

        // Each bullet line already ends in a newline, so this header starts with one newline to
        // leave a single blank line.
        if (result.keyPoints.isNotEmpty()) {
            append("\nКлючевые моменты\n")
            result.keyPoints.forEach { point ->
                append("• ")
                append(point.trim())
                append("\n")
            }
        }

        // After a list this yields one blank line; after summary or want text alone only a newline
        // separates the footer.
        append("\nСоздано в FRAZO")
    }.trim()

    // The title goes both into the body and the subject, since some share targets show only one of
    // them.
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
        putExtra(Intent.EXTRA_SUBJECT, title)
    }

    activity.startActivity(Intent.createChooser(intent, "Поделиться разбором"))
}

private suspend fun startFrazoPayment(
    activity: MainActivity,
    onPendingPlanChange: (String?) -> Unit,
    planCode: String
) {
    frazoPaymentFlow(
        planCode = planCode,
        activity = activity,
        onPendingPlanChange = onPendingPlanChange
    )
}
