/*
 * Runs the app's single activity and its whole Compose UI: onCreate prepares the auth and
 * scheduler helpers, then AppContent keeps one boolean per screen and shows the first true flag,
 * in a fixed priority order, through an animated switch. Screen callbacks flip those flags and
 * launch coroutines in one composition-scoped CoroutineScope for analysis, payment checks and
 * usage refreshes. These coroutines get state holders or setter lambdas, so the async work can
 * move the user on when it ends. A lifecycle observer rechecks a stored pending payment on resume,
 * and usage is refetched whenever the result or subscription screen opens or closes. The home
 * screen adds a one-time onboarding gate kept in shared preferences, a record button that asks for
 * the microphone permission first, upload and text sheets over a blurred background, and a
 * canvas-drawn bottom bar; sharing turns a result into plain text for the system chooser.
 */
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.lansalia.app.ui.theme.LansaLiaTheme
import android.content.Context
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateDpAsState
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.MutableState
import androidx.compose.ui.draw.scale
import androidx.compose.ui.unit.sp
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp

/**
 * Screens are switched by Compose state inside AppContent rather than by separate activities; the
 * activity is passed down so callbacks can start intents and call analyzeRecording and
 * analyzeTextInput on it.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both helpers get the application context, which outlives this activity. Both run before
        // setContent, so the first composition's calls such as FrazoAuth.getSignedInEmail and
        // isEmailSignedIn come after init.
        FrazoAuth.init(applicationContext)
        FrazoBackgroundScheduler.restorePending(applicationContext)

        // Content is laid out behind the system bars; the home column and the bottom bar add
        // statusBarsPadding and navigationBarsPadding themselves to stay clear of them.
        enableEdgeToEdge()
        setContent {
            LansaLiaTheme {
                // The activity reference captured here is reused by the share, payment and
                // analysis callbacks throughout AppContent.
                AppContent(this@MainActivity)
            }
        }
    }
}

/**
 * Holds every navigation flag of the app. Several flags can be true at once: navigationState shows
 * the first true one by priority, while the BackHandler clears them one at a time in its own
 * order. Changing either list changes what the user sees or where back leads.
 */
@Composable
private fun AppContent(activity: MainActivity) {
    var isRecording by remember { mutableStateOf(false) }
    // The holder and the delegate share one state object. Callbacks write through the delegate,
    // while the holder is what suspend helpers such as analyzeRecording receive, so they can
    // change the flag after their work resumes. The result, subscription, profile, login and usage
    // states are paired the same way.
    val isProcessingState = remember { mutableStateOf(false) }
    var isProcessing by isProcessingState
    // Title for the processing and result screens. Each path that starts an analysis or opens a
    // history item overwrites it, so this initial value shows only if nothing has set it yet.
    var resultTitle by remember { mutableStateOf("Разбор записи") }
    // Passed to ProcessingScreen as autoComplete. Only onStartProcessing sets it true; every path
    // that launches a real analysis sets it false, leaving the move from processing to result to
    // the launched coroutine's holders or setters.
    var processingAutoComplete by remember { mutableStateOf(true) }
    val showResultState = remember { mutableStateOf(false) }
    var showResult by showResultState
    // Set only when a result is opened from history. Result back and the back handler read it to
    // return to the history list, and reset it as they do.
    var resultFromHistory by remember { mutableStateOf(false) }
    // Null for new analyses; history items supply their stored duration to ResultScreen.
    var resultDuration by remember { mutableStateOf<Long?>(null) }
    val analysisResultState = remember { mutableStateOf(AnalysisResult()) }
    var analysisResult by analysisResultState
    var showReply by remember { mutableStateOf(false) }
    var showHistory by remember { mutableStateOf(false) }
    val showSubscriptionState = remember { mutableStateOf(false) }
    var showSubscription by showSubscriptionState
    val showProfileState = remember { mutableStateOf(false) }
    var showProfile by showProfileState
    var showEmailIntegration by remember { mutableStateOf(false) }
    var showHelp by remember { mutableStateOf(false) }
    var showPrivacy by remember { mutableStateOf(false) }
    var showAbout by remember { mutableStateOf(false) }
    val showLoginState = remember { mutableStateOf(false) }
    var showLogin by showLoginState
    // Null until the first refresh finishes. While null, the minutes show a dash, noBalance is
    // false, plan checks treat the user as not pro, and the file and text limits use their
    // defaults.
    val usageState = remember { mutableStateOf<FrazoUsage?>(null) }
    var usage by usageState
    // Tied to this composition: coroutines launched in it are cancelled if AppContent leaves
    // composition, for example when the activity is destroyed.
    val scope = rememberCoroutineScope()

    // Runs on first composition and again whenever either flag changes, cancelling any refresh
    // still in flight. The balance is therefore refetched when a result opens or closes and when
    // the subscription screen is entered or left.
    LaunchedEffect(showResult, showSubscription) {
        refreshUsage(usageState)
    }

    // showLogin is not in this list, so while login is the only open flag this handler is disabled
    // and back is left to the login screen or the system.
    val anyScreenOpen = isRecording || isProcessing || showResult || showReply ||
            showHistory || showSubscription || showProfile || showEmailIntegration ||
            showHelp || showPrivacy || showAbout

    // Each press clears only the first matching flag, one level at a time: the four profile
    // sub-pages reopen the profile, reply reopens the result, and a result opened from history
    // reopens the history list. This order differs from navigationState, which ranks history
    // first.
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
            // Only the screen is hidden. A coroutine already launched for the analysis is not
            // cancelled here and still holds the state holders it was given.
            isProcessing -> {
                isProcessing = false
            }
            isRecording -> {
                isRecording = false
            }
        }
    }

    // Plan chosen before sign-in; the purchase continues once the user is signed in.
    val pendingPurchasePlanState = remember { mutableStateOf<String?>(null) }
    var pendingPurchasePlan by pendingPurchasePlanState

    // Registered once for the lifetime of this composition. On every ON_RESUME the stored pending
    // payment id is read and, if present, checked in the composition scope, with the holders for
    // the pending plan, the usage and the subscription screen.
    DisposableEffect(Unit) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Read on the main thread at each resume; a null id means no payment is waiting
                // and no coroutine is started.
                val pendingPaymentId = PaymentApi.getPendingPaymentId(activity.applicationContext)
                if (pendingPaymentId != null) {
                    scope.launch {
                        checkPayment(
                            paymentId = pendingPaymentId,
                            activity = activity,
                            pendingPurchase = pendingPurchasePlanState,
                            frazoUsage = usageState,
                            subscriptionScreen = showSubscriptionState
                        )
                    }
                }
            }
        }
        // If the activity is already resumed when the observer is added, the lifecycle delivers
        // ON_RESUME at once; otherwise it arrives with the normal resume. Either way the
        // pending-payment check also runs at startup.
        activity.lifecycle.addObserver(observer)
        // Removing the observer when AppContent leaves composition stops the lifecycle from
        // calling back into a disposed scope.
        onDispose { activity.lifecycle.removeObserver(observer) }
    }

    val showZeroBalanceState = remember { mutableStateOf(false) }
    var showZeroBalance by showZeroBalanceState
    val currentUsage = usage
    // The 0.0001 threshold counts tiny remainders as empty: 0.00005 minutes gives noBalance =
    // true, 0.5 gives false. While usage is null, noBalance is false, so record, file and link
    // actions are allowed before the first refresh lands.
    val noBalance = currentUsage != null && currentUsage.availableMinutes <= 0.0001

    // Drawn outside AnimatedContent, so the dialog overlays whichever screen is current.
    if (showZeroBalance) {
        // Every screen flag is cleared before showSubscription is set. navigationState ranks
        // history, login, about, privacy, help, email and profile above subscription, so any of
        // them left true would hide the subscription screen; clearing the lower ones makes back
        // from subscription land on home.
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
        // Example: with showHistory and showResult both true, history is shown, and the result
        // appears once history is cleared.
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

    // Keyed on the route string. The entering screen slides in from the right by a twelfth of the
    // width over 220 ms, and the leaving one slides left by a sixteenth over 160 ms; on a 1080 px
    // wide screen that is a 90 px entry offset and a -67 px exit offset. Every string
    // navigationState yields has a branch below, so it never selects the empty else.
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
                // onPurchaseRequest stores the plan before branching, so the login flow can pick
                // it up. A signed-in email user starts payment at once; otherwise subscription and
                // profile are closed and login opens, and a back press from login drops the stored
                // plan.
                SubscriptionScreen(
                    usage = usage,
                    onHomeClick = { showSubscription = false },
                    onHistoryClick = {
                        showSubscription = false
                        showHistory = true
                    },
                    onProfileClick = {
                        showSubscription = false
                        showProfile = true
                    },
                    onPurchaseRequest = { planCode ->
                        pendingPurchasePlan = planCode
                        if (FrazoAuth.isEmailSignedIn()) {
                            // The named argument planCode selects the private suspend overload of
                            // startFrazoPayment, which runs requestFrazoPayment inside this
                            // launched coroutine.
                            scope.launch {
                                startFrazoPayment(
                                    activity = activity,
                                    pendingPurchase = pendingPurchasePlanState,
                                    planCode = planCode
                                )
                            }
                        } else {
                            showSubscription = false
                            showProfile = false
                            showLogin = true
                        }
                    }
                )
            }
            "recordingScreen" -> {
                // The plan check ignores case and is false while usage is null, so any other plan
                // code, or missing usage, counts as not pro.
                RecordingScreen(
                    isPro = usage?.planCode?.lowercase() == "pro",
                    onProRequired = {
                        isRecording = false
                        showSubscription = true
                    },
                    onBack = {
                        isRecording = false
                    },
                    onFinish = { audioUri: Uri, audioFileName: String, isCall: Boolean ->
                        isRecording = false
                        showResult = false
                        showReply = false
                        resultTitle = "Разбор записи"
                        resultDuration = null
                        resultFromHistory = false
                        processingAutoComplete = false
                        isProcessing = true
                        Log.d("FRAZO_RECORD", "Starting real recording analysis: $audioFileName")
                        scope.launch {
                            // State holders are passed instead of values, so analyzeRecording can
                            // change processing, result, usage and the zero-balance dialog after
                            // it suspends. isCall becomes speakerSeparation. hasZeroFrazoBalance
                            // takes noBalance as computed in the composition that built this
                            // callback, which can differ from the check made when recording began.
                            activity.analyzeRecording(
                                uri = audioUri,
                                fileName = audioFileName,
                                speakerSeparation = isCall,
                                hasZeroFrazoBalance = noBalance,
                                analysisResult = analysisResultState,
                                processingScreen = isProcessingState,
                                resultScreen = showResultState,
                                frazoUsage = usageState,
                                zeroBalanceDialogVisible = showZeroBalanceState
                            )
                        }
                    }
                )
            }
            "profileScreen" -> {
                // signedInEmail is read from FrazoAuth each time this branch recomposes. Logout
                // clears the token and refetches anonymous usage while the profile stays open.
                ProfileScreen(
                    usage = usage,
                    signedInEmail = FrazoAuth.getSignedInEmail(),
                    onHomeClick = {
                        showProfile = false
                    },
                    onHistoryClick = {
                        showProfile = false
                        showHistory = true
                    },
                    onSubscriptionClick = {
                        showProfile = false
                        showSubscription = true
                    },
                    onEmailIntegrationClick = {
                        showProfile = false
                        showEmailIntegration = true
                    },
                    onHelpClick = {
                        showProfile = false
                        showHelp = true
                    },
                    onPrivacyClick = {
                        showProfile = false
                        showPrivacy = true
                    },
                    onAboutClick = {
                        showProfile = false
                        showAbout = true
                    },
                    onLogoutClick = {
                        FrazoAuth.clearAccessToken()
                        scope.launch { refreshAnonymousUsage(usageState) }
                    },
                    onLoginClick = {
                        showProfile = false
                        showLogin = true
                    }
                )
            }
            "historyScreen" -> {
                // onOpenItem loads the stored result, title and duration before switching flags,
                // and marks resultFromHistory so both back paths return to this list.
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
                // onComplete switches from processing to the result screen. Back only hides
                // processing; any analysis coroutine already launched keeps running.
                ProcessingScreen(
                    title = resultTitle,
                    autoComplete = processingAutoComplete,
                    onBack = {
                        isProcessing = false
                    },
                    onComplete = {
                        isProcessing = false
                        showResult = true
                    }
                )
            }
            "emailIntegrationScreen" -> {
                EmailIntegrationScreen(
                    onBackClick = {
                        showEmailIntegration = false
                        showProfile = true
                    }
                )
            }
            "replyScreen" -> {
                // Reads analysisResult at composition, so it shows whichever result is current,
                // fresh or opened from history.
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
                    onBackClick = {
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
                            // With no balance the zero-balance dialog opens instead of the
                            // recorder.
                            showZeroBalance = true
                        } else {
                            // Result and processing are cleared because both rank above recording
                            // in navigationState and would otherwise hide the recorder.
                            showResult = false
                            isProcessing = false
                            isRecording = true
                        }
                    },
                    onStartProcessing = { message ->
                        isRecording = false
                        showResult = false
                        resultTitle = message
                        processingAutoComplete = true
                        isProcessing = true
                    },
                    onAnalyzeTextRequest = { message ->
                        isRecording = false
                        showResult = false
                        resultTitle = "Разбор текста"
                        resultDuration = null
                        resultFromHistory = false
                        processingAutoComplete = false
                        isProcessing = true
                        scope.launch {
                            // analyzeTextInput gets only the result, processing and result-screen
                            // holders; no balance flag or usage holder is passed on this path.
                            activity.analyzeTextInput(
                                text = message,
                                analysisResult = analysisResultState,
                                processingScreen = isProcessingState,
                                resultScreen = showResultState
                            )
                        }
                    },
                    onAnalyzeFileRequest = { audioUri: Uri, audioFileName: String, isCall: Boolean ->
                        if (noBalance) {
                            // The sheet has already started processing; it stops here, or it would
                            // finish on its own into an empty result behind the dialog.
                            isProcessing = false
                            // No analysis is launched here; the dialog opens over home.
                            showZeroBalance = true
                        } else {
                            // The upload sheet calls onStartProcessing with the file name just
                            // before this request, which sets that name as title and autoComplete
                            // true. This branch then overwrites both in the same click handler, so
                            // the next composition shows the file-analysis title with autoComplete
                            // false. With no balance, the branch above turns isProcessing off
                            // instead.
                            isRecording = false
                            showResult = false
                            showReply = false
                            resultTitle = "Разбор файла"
                            resultDuration = null
                            resultFromHistory = false
                            processingAutoComplete = false
                            isProcessing = true
                            Log.d("FRAZO_TRANSCRIBE", "Starting real file analysis: $audioFileName")
                            scope.launch {
                                // runFileAnalysis receives setter lambdas over the delegated
                                // states rather than holders, and each lambda writes the same
                                // state a holder would. Inside this else branch noBalance is
                                // false, so hasZeroFrazoBalance is always false here.
                                runFileAnalysis(
                                    activity = activity,
                                    uri = audioUri,
                                    fileName = audioFileName,
                                    speakerSeparation = isCall,
                                    hasZeroFrazoBalance = noBalance,
                                    analysisResult = { analysisResult = it },
                                    processingScreen = { isProcessing = it },
                                    resultScreen = { showResult = it },
                                    frazoUsage = { usage = it },
                                    zeroBalanceDialogVisible = { showZeroBalance = it }
                                )
                            }
                        }
                    },
                    onAnalyzeLinkRequest = { link ->
                        if (noBalance) {
                            // Only the dialog opens here; the upload sheet has already closed
                            // itself before calling onAnalyzeLinkRequest.
                            showZeroBalance = true
                        } else {
                            isRecording = false
                            showResult = false
                            showReply = false
                            resultTitle = "Разбор ссылки"
                            resultDuration = null
                            resultFromHistory = false
                            processingAutoComplete = false
                            isProcessing = true
                            Log.d("FRAZO_LINK", "Starting real link analysis: $link")
                            scope.launch {
                                // Same setter style as the file path. hasZeroFrazoBalance is again
                                // false, because this branch runs only when noBalance is false.
                                runLinkAnalysis(
                                    activity = activity,
                                    link = link,
                                    hasZeroFrazoBalance = noBalance,
                                    analysisResult = { analysisResult = it },
                                    processingScreen = { isProcessing = it },
                                    resultScreen = { showResult = it },
                                    frazoUsage = { usage = it },
                                    zeroBalanceDialogVisible = { showZeroBalance = it }
                                )
                            }
                        }
                    },
                    onHistoryClick = {
                        showHistory = true
                    },
                    onSubscriptionClick = {
                        showSubscription = true
                    },
                    onProfileClick = {
                        showProfile = true
                    }
                )
            }
            "resultScreen" -> {
                // planCode falls back to free while usage is null. Sharing uses the current result
                // and title. Opening subscription clears the result, so backing out of
                // subscription lands on home rather than on the result.
                ResultScreen(
                    title = resultTitle,
                    result = analysisResult,
                    durationMs = resultDuration,
                    planCode = usage?.planCode ?: "free",
                    onBack = {
                        showResult = false
                        if (resultFromHistory) {
                            // Mirrors the BackHandler's result branch: a result opened from
                            // history returns to the list and resets the marker.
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
                // On success the login screen stays open until refreshAfterLogin changes one of
                // the login, profile, subscription or usage holders it is given. The composition
                // scope is handed over as analysisScope for the coroutines it starts.
                FrazoLoginScreen(
                    onBackClick = {
                        showLogin = false
                        if (pendingPurchasePlan != null) {
                            // Leaving login with a plan still pending cancels that purchase and
                            // returns to subscription; otherwise back leads to the profile.
                            pendingPurchasePlan = null
                            showSubscription = true
                        } else {
                            showProfile = true
                        }
                    },
                    onLoginSuccess = {
                        scope.launch {
                            // The pending plan is passed as its state holder, so refreshAfterLogin
                            // reads its value at the time it needs it rather than at the tap.
                            refreshAfterLogin(
                                activity = activity,
                                analysisScope = scope,
                                frazoUsage = usageState,
                                frazoLoginScreen = showLoginState,
                                profileScreen = showProfileState,
                                pendingPurchase = pendingPurchasePlanState,
                                subscriptionScreen = showSubscriptionState
                            )
                        }
                    }
                )
            }
            "helpScreen" -> {
                HelpScreen(
                    onBackClick = {
                        showHelp = false
                        showProfile = true
                    }
                )
            }
            "privacyPolicyScreen" -> {
                PrivacyPolicyScreen(
                    onBackClick = {
                        showPrivacy = false
                        showProfile = true
                    }
                )
            }
            else -> {}
        }
    }
}

/**
 * Builds a plain-text digest: the title, then each section only when it has content, with every
 * entry trimmed. The final trim strips outer whitespace, so a blank title leaves the text starting
 * at the first section header.
 */
private fun shareResult(
    activity: MainActivity,
    result: AnalysisResult,
    title: String
) {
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
            // Each task becomes a bullet line ending in a newline. For example, tasks " call back
            // " and "send file" add two bullet lines, with the spaces around the first removed.
            result.tasks.forEach { task ->
                append("• ")
                append(task.trim())
                append("\n")
            }
        }

        if (result.keyPoints.isNotEmpty()) {
            // The key-points header starts with one newline, not two: after a task list the last
            // bullet has already ended its line, and this newline adds the blank line between
            // sections.
            append("\nКлючевые моменты\n")
            result.keyPoints.forEach { point ->
                append("• ")
                append(point.trim())
                append("\n")
            }
        }

        // The footer is always appended, so even an empty result shares the title and this footer.
        append("\nСоздано в FRAZO")
    }.trim()

    // EXTRA_SUBJECT carries the title for apps that use a subject line, such as mail clients.
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
        putExtra(Intent.EXTRA_SUBJECT, title)
    }

    // createChooser shows the system picker every time instead of reusing a default share target.
    activity.startActivity(Intent.createChooser(intent, "Поделиться разбором"))
}

/**
 * Runs requestFrazoPayment inside the caller's coroutine and maps planCode to its sku parameter;
 * the internal overload below does the same work in a scope it launches into.
 */
private suspend fun startFrazoPayment(
    activity: MainActivity,
    pendingPurchase: MutableState<String?>,
    planCode: String
) {
    requestFrazoPayment(
        sku = planCode,
        activity = activity,
        pendingPurchase = pendingPurchase
    )
}

// Starts the payment in the given scope, so it goes on after the caller returns.
internal fun startFrazoPayment(
    analysisScope: CoroutineScope,
    activity: MainActivity,
    pendingPurchase: MutableState<String?>,
    sku: String
) {
    // The positional arguments follow requestFrazoPayment's order of sku, activity and
    // pendingPurchase, which the suspend overload above passes by name.
    analysisScope.launch { requestFrazoPayment(sku, activity, pendingPurchase) }
}

/**
 * FrazoBlue marks the selected bottom-navigation item, FrazoGray the others, and FrazoNavy colours
 * the crown badge.
 */
private val FrazoBlue     = Color(0xFF087CFF)
private val FrazoNavy     = Color(0xFF071A3D)
private val FrazoGray     = Color(0xFF657B9C)

// Shows the onboarding flow until it has been completed once, then the home content.
@Composable
private fun FrazoHomeScreen(
    usage: FrazoUsage?,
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
    // Remembered so the preferences object is fetched once while this screen stays composed. The
    // onboarding flag lives in this private file under the key onboarding_completed.
    val prefs = remember { context.getSharedPreferences("frazo_preferences", Context.MODE_PRIVATE) }
    // Read only on first composition. Afterwards only onFinished changes it, and onFinished also
    // stores the flag so later launches open on home content.
    var showOnboarding by remember { mutableStateOf(!prefs.getBoolean("onboarding_completed", false)) }

    // Built once here and used by both branches below, so onboarding gets exactly the home content
    // and callbacks that are shown afterwards.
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
        // onFinished is the only path here that leaves onboarding, because back presses do nothing.
        FrazoOnboardingFlow(
            homeContent = homeContent,
            onFinished = {
                prefs.edit().putBoolean("onboarding_completed", true).apply()
                showOnboarding = false
            },
        )
    } else {
        // After onboarding only the home content is composed, with no back handler of its own.
        // Back then reaches AppContent's handler, which is disabled on home, so the system handles
        // it.
        homeContent()
    }
}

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
    // A dash stands for unknown minutes while usage is null.
    val minutesText = usage?.let { it.availableMinutes.formatFrazoMinutes() } ?: "—"
    val screenWidth = LocalConfiguration.current.screenWidthDp
    // Scales the header to the screen width against a 360 dp reference, clamped to 1..1.16: 320 dp
    // gives 1.0, 411 dp gives about 1.14, and 480 dp is capped at 1.16.
    val uiScale = (screenWidth / 360f).coerceIn(1f, 1.16f)

    // Both sheet flags are kept as holders because FrazoHomeBoxContent sets them from its images,
    // while this function reads them for the blur and the sheets.
    val showTextInputSheetState = remember { mutableStateOf(false) }
    var showTextInputSheet by showTextInputSheetState
    val showUploadSheetState = remember { mutableStateOf(false) }
    var showUploadSheet by showUploadSheetState
    var selectedFileName by remember { mutableStateOf<String?>(null) }
    // The picked URI is held as a String and turned back into a Uri with Uri.parse when analysis
    // starts.
    var selectedFileUri by remember { mutableStateOf<String?>(null) }
    var speakerSeparationChecked by remember { mutableStateOf(false) }

    val context = LocalContext.current
    // When the permission is granted the record action runs as if tapped again; a denial does
    // nothing here.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { granted ->
            if (granted) {
                onRecordClick()
            }
        }
    )
    // A cancelled picker returns null and changes nothing. Otherwise onFilePicked stores the URI
    // as a string and looks up a display name for the sheet.
    val fileLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument(),
        onResult = { uri ->
            if (uri != null) {
                onFilePicked(context, { selectedFileUri = it?.toString() }, { selectedFileName = it }, uri)
            }
        }
    )
    // Blurs the background to 2.5 dp over 260 ms while either sheet is open, and back to none when
    // both close. The blur modifier takes effect only on Android 12 and later.
    val blurRadius by animateDpAsState(
        targetValue = if (showTextInputSheet || showUploadSheet) 2.5.dp else 0.dp,
        animationSpec = tween(durationMillis = 260),
        label = "FrazoHomeBlur"
    )

    // The first child holds everything that blurs. The two sheets come after it, so they draw on
    // top and stay sharp.
    Box(
        modifier = Modifier.fillMaxSize()
    ) {
        Box(modifier = Modifier.fillMaxSize().blur(blurRadius)) {
        Image(
            painter = painterResource(id = R.drawable.voice_ai_background),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // The 82 dp bottom padding keeps the workspace clear of the bottom bar, which sits at the
        // bottom edge of the same box.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(start = 22.dp, end = 22.dp, bottom = 82.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(6.dp))

            // The header height follows uiScale: at 1.1 the header is 66 dp high and the logo 44
            // dp.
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
                    // The wordmark is moved left by 4 dp times the scale to close the gap after
                    // the logo.
                    Image(
                        painter = painterResource(id = R.drawable.slovo_frazo),
                        contentDescription = "FRAZO",
                        modifier = Modifier.width((118 * uiScale).dp).height((29 * uiScale).dp).offset(x = (-4 * uiScale).dp),
                        contentScale = ContentScale.Fit
                    )
                }

                // The badge is pinned to the right edge of the header box, while the logo row sits
                // at the left.
                MinutesBadge(
                    text = minutesText,
                    scale = uiScale,
                    modifier = Modifier.align(Alignment.CenterEnd)
                )
            }

            // BoxWithConstraints supplies the maxWidth the workspace content scales by.
            BoxWithConstraints(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // The permission launcher is passed so the orb can request the microphone
                // permission itself; when it is granted, the launcher's result calls
                // onRecordClick.
                FrazoHomeBoxContent(
                    context = context,
                    startRecord = onRecordClick,
                    requestRecordAudio = launcher,
                    showUploadDialog = showUploadSheetState,
                    showPasteDialog = showTextInputSheetState,
                )
            }

            Spacer(modifier = Modifier.height(5.dp))

        }

        BottomNavigationBar(
            modifier = Modifier.align(Alignment.BottomCenter),
            selectedType = NavType.Home,
            onHistoryClick = onHistoryClick,
            onCrownClick = onSubscriptionClick,
            onProfileClick = onProfileClick
        )
        }

        // Ten minutes is the fallback limit while usage is null.
        val maxFileMinutes = usage?.maxFileMinutes ?: 10
        // The sheet is always composed and shown or hidden through show. Dismissing it, or
        // analysing a file, clears the chosen file and the speaker-separation option. The link and
        // upgrade paths close the sheet without clearing the file, and upgrade resets only the
        // option. onAnalyzeFile does nothing, and leaves the sheet open, when no URI has been
        // picked.
        UploadBottomSheet(
            isPro = usage?.planCode?.lowercase() == "pro",
            planName = usage?.planName ?: "Бесплатно",
            maxFileMinutes = maxFileMinutes,
            isSpeakerSeparationEnabled = speakerSeparationChecked,
            onSpeakerSeparationChange = { speakerSeparationChecked = it },
            onUpgradeClick = {
                speakerSeparationChecked = false
                showUploadSheet = false
                onSubscriptionClick()
            },
            show = showUploadSheet,
            selectedFileName = selectedFileName,
            onDismiss = {
                selectedFileName = null
                selectedFileUri = null
                speakerSeparationChecked = false
                showUploadSheet = false
            },
            onPickFile = {
                fileLauncher.launch(arrayOf("audio/*", "video/*"))
            },
            onClearFile = {
                selectedFileName = null
                selectedFileUri = null
            },
            onAnalyze = { link ->
                showUploadSheet = false
                onAnalyzeLinkRequest(link)
            },
            onAnalyzeFile = { fileName ->
                val audioUri = selectedFileUri
                if (audioUri != null) {
                    // The speaker-separation flag is captured before the state is reset below.
                    // Reading it after the reset would always pass false to onAnalyzeFileRequest.
                    val speakerSeparation = speakerSeparationChecked
                    selectedFileName = null
                    selectedFileUri = null
                    speakerSeparationChecked = false
                    showUploadSheet = false
                    // onStartProcessing runs before the file request and gets the same file name.
                    onStartProcessing(fileName)
                    // The stored string is parsed back into a Uri for the analysis request.
                    onAnalyzeFileRequest(Uri.parse(audioUri), fileName, speakerSeparation)
                }
            }
        )

        // Text length limit depends on the plan.
        val textLimit = when (usage?.planCode?.lowercase()) {
            "pro" -> 40000
            "frazo" -> 20000
            else -> 10000
        }
        // textLimit is passed positionally as the second argument. The plan code is compared in
        // lower case: PRO gives 40000 characters, frazo 20000, and null usage or any other code
        // 10000.
        TextInputBottomSheet(
            visible = showTextInputSheet,
            textLimit,
            onClose = { showTextInputSheet = false },
            onAnalyzeText = { text ->
                showTextInputSheet = false
                onAnalyzeTextRequest(text)
            }
        )

    }
}

// A whole sp size multiplied by the layout scale, remembered for each value and scale.
@Composable
private fun rememberFrazoSp(value: Int, scale: Float): TextUnit = remember(value, scale) { (value * scale).sp }

/**
 * A pill with the minutes text and a bolt icon. Every size except the 1 dp border and the 28 dp
 * corner radius grows with scale.
 */
@Composable
private fun MinutesBadge(
    text: String,
    modifier: Modifier = Modifier,
    scale: Float = 1f
) {
    // At scale 1.1 the pill is 46.2 dp high and at least 105.6 dp wide, and longer text widens it.
    // Padding comes after border and background in the chain, so it insets the content, not the
    // outline.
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
            // One line, no wrapping, overflow clipped: an over-long value is cut at the edge
            // rather than ended with an ellipsis.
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

/* ---------------- UI ---------------- */
// Содержимое BoxWithConstraints главного экрана: кнопка записи с подписью
// и нижний ряд из двух нажимаемых FRAZO-изображений.
@Composable
fun BoxWithConstraintsScope.FrazoHomeBoxContent(
    context: Context,
    startRecord: () -> Unit,
    requestRecordAudio: ManagedActivityResultLauncher<String, Boolean>,
    showUploadDialog: MutableState<Boolean>,
    showPasteDialog: MutableState<Boolean>
) {
    // maxWidth is the width the parent BoxWithConstraints allows, read here as a plain dp number.
    val availableWidth = maxWidth.value

    // Масштаб берётся от ширины бокса (эталон — 316dp).
    val actionScale = (availableWidth / 316f).coerceIn(0.92f, 1.16f)
    // Sizes follow actionScale, clamped to 0.92..1.16 of a 316 dp reference. A 300 dp box gives
    // about 0.95 and a 157.6 dp row; 280 dp clamps to 0.92 and 152.7 dp; 360 dp gives about 1.14
    // and 189.1 dp.
    val actionHeight = 166.dp * actionScale
    // A separate enlargement for the two bottom images that never drops below 1: 300 dp stays at
    // 1.0, 340 dp gives about 1.076, and 360 dp is capped at 1.08.
    val actionHoverScale = (availableWidth / 316f).coerceIn(1f, 1.08f)
    val actionBottomGap = 4.dp

    // Центральная зона не заходит на нижний ряд логотипов.
    val centerZoneBottomPadding = actionBottomGap + actionHeight

    // The record area is centred in the space above the bottom row, because its bottom padding
    // equals the row height plus the gap.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(bottom = centerZoneBottomPadding),
        contentAlignment = Alignment.Center
    ) {

        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Modifier.scale changes only drawing, not layout, so the orb keeps its own 202 dp
            // layout. This box is sized 202 dp times the scale, so the enlarged or shrunken orb
            // still fits its slot.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(202.dp * actionScale),
                contentAlignment = Alignment.Center
            ) {
                Box(modifier = Modifier.scale(actionScale)) {
                    // Запись стартует сразу, если разрешение на микрофон уже есть,
                    // иначе сначала запрашивается разрешение.
                    RecordOrb(
                        remember(context, startRecord, requestRecordAudio) {
                            {
                                // The permission is checked at tap time, so a permission granted
                                // or revoked in settings takes effect on the next tap.
                                if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                                    PackageManager.PERMISSION_GRANTED
                                ) {
                                    startRecord()
                                } else {
                                    requestRecordAudio.launch(Manifest.permission.RECORD_AUDIO)
                                }
                            }
                        }
                    )
                }
            }

            // The gap, like the caption height below, scales with the record area.
            Spacer(Modifier.height(6.dp * actionScale))

            // Подпись-приглашение к записи под кнопкой.
            Image(
                painter = painterResource(id = R.drawable.frazo3),
                contentDescription = "\u041d\u0430\u0436\u043c\u0438\u0442\u0435, \u0447\u0442\u043e\u0431\u044b \u0437\u0430\u043f\u0438\u0441\u0430\u0442\u044c",
                modifier = Modifier
                    .fillMaxWidth(0.96f)
                    .height(86.dp * actionScale),
                contentScale = ContentScale.Fit
            )
        }
    }

    // Нижний ряд: FRAZO 1 — загрузка, FRAZO 2 — вставка текста.
    Row(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .height(actionHeight)
            .offset(y = (-8f * actionScale).dp),
        horizontalArrangement = Arrangement.spacedBy((-18f * actionScale).dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each image takes half the row through weight, and the negative spacing of 18 dp times
        // the scale makes them overlap. The click handler is remembered without keys, which works
        // because the sheet holder comes from remember in FrazoHomeContent and stays the same
        // object; with a null indication, taps show no ripple.
        Image(
            painter = painterResource(id = R.drawable.frazo1),
            contentDescription = "\u0417\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c",
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .scale(actionHoverScale)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = remember { { showUploadDialog.value = true } }
                ),
            contentScale = ContentScale.Fit
        )

        // Opens the text sheet; otherwise set up the same way as the upload image.
        Image(
            painter = painterResource(id = R.drawable.frazo2),
            contentDescription = "\u0412\u0441\u0442\u0430\u0432\u0438\u0442\u044c \u0442\u0435\u043a\u0441\u0442",
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .scale(actionHoverScale)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = remember { { showPasteDialog.value = true } }
                ),
            contentScale = ContentScale.Fit
        )
    }
}

private fun checkRecordAudio(context: Context, onGranted: () -> Unit, launcher: ManagedActivityResultLauncher<String, *>) {
    // onGranted runs only when the permission is already granted; otherwise only the request is
    // launched.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
        onGranted.invoke()
    } else {
        launcher.launch(Manifest.permission.RECORD_AUDIO)
    }
}

private fun showSheet(sheetVisible: MutableState<Boolean>) {
    sheetVisible.value = true
}

private fun showTextDialog(textDialogVisible: MutableState<Boolean>) {
    textDialogVisible.value = true
}

private fun setOption(optionEnabled: MutableState<Boolean>, value: Boolean) {
    optionEnabled.value = value
}

private fun closeSheetAndRun(
    action: () -> Unit,
    optionEnabled: MutableState<Boolean>,
    sheetVisible: MutableState<Boolean>
) {
    // The option is reset and the sheet hidden before the action runs, so the action sees the
    // sheet already closed.
    optionEnabled.value = false
    sheetVisible.value = false
    action.invoke()
}

private fun clearPickedFile(
    pickedName: MutableState<String?>,
    pickedUri: MutableState<Uri?>,
    optionEnabled: MutableState<Boolean>,
    sheetVisible: MutableState<Boolean>
) {
    pickedName.value = null
    pickedUri.value = null
    optionEnabled.value = false
    sheetVisible.value = false
}

private fun pickMediaFile(launcher: ManagedActivityResultLauncher<Array<String>, *>) {
    launcher.launch(arrayOf("audio/*", "video/*"))
}

private fun doNothing() {
}

private fun submitLink(onSubmitLink: (String) -> Unit, sheetVisible: MutableState<Boolean>, link: String) {
    sheetVisible.value = false
    onSubmitLink.invoke(link)
}

// Uploads the picked file when one is selected, otherwise passes the title on.
private fun submitTitle(
    uploadFile: (Uri, String, Boolean) -> Unit,
    onSubmitTitle: (String) -> Unit,
    pickedUri: MutableState<Uri?>,
    pickedName: MutableState<String?>,
    sheetVisible: MutableState<Boolean>,
    optionEnabled: MutableState<Boolean>,
    title: String
) {
    val uri = pickedUri.value
    val name = pickedName.value
    if (uri != null && name != null) {
        sheetVisible.value = false
        uploadFile.invoke(uri, name, optionEnabled.value)
        pickedName.value = null
        pickedUri.value = null
        optionEnabled.value = false
    } else {
        onSubmitTitle.invoke(title)
    }
}

private fun hideTextDialog(textDialogVisible: MutableState<Boolean>) {
    textDialogVisible.value = false
}

private fun submitText(onSubmitText: (String) -> Unit, textDialogVisible: MutableState<Boolean>, text: String) {
    textDialogVisible.value = false
    onSubmitText.invoke(text)
}

@Composable
private fun MinutesBadgeCrown(minutesText: String, modifier: Modifier = Modifier, scale: Float = 1.0f) {
    androidx.compose.material3.Surface(
        modifier = modifier
            .width((96f * scale).dp)
            .height((36f * scale).dp)
            .border(
                1.dp,
                Color.White.copy(alpha = 0.90f),
                RoundedCornerShape((18f * scale).dp)
            ),
        shape = RoundedCornerShape((18f * scale).dp),
        color = Color(0xFFF8FCFF).copy(alpha = 0.94f),
        shadowElevation = 3.dp
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = (8f * scale).dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            CrownIcon(
                modifier = Modifier.size((14f * scale).dp),
                color = FrazoNavy
            )
            Spacer(modifier = Modifier.width((4f * scale).dp))
            Text(
                text = "$minutesText мин",
                color = FrazoNavy,
                fontSize = (12f * scale).sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1
            )
        }
    }
}

private fun recordOrbCount(state: MutableIntState): Int = state.intValue

/**
 * Три расходящихся кольца вокруг кнопки записи.
 * Каждое следующее кольцо стартует с задержкой относительно предыдущего.
 */
private fun DrawScope.drawRecordRings(animatable: Animatable<Float, *>, canvas: DrawScope) {
    val progress = animatable.value
    val centre = Offset(canvas.size.width / 2f, canvas.size.height / 2f)
    val waveStart = floatArrayOf(0f, 0.14f, 0.28f)
    waveStart.forEach { start ->
        if (progress >= start) {
            val t = ((progress - start) / (1f - start)).coerceIn(0f, 1f)
            val radius = canvas.size.minDimension * (0.34f + t * 0.15f)
            canvas.drawCircle(
                color = Color(0xFF62BFFF).copy(alpha = 0.32f * (1f - t)),
                radius = radius,
                center = centre,
                style = Stroke(width = with(canvas) { 2.2.dp.toPx() })
            )
        }
    }
}

private fun onRecordOrbClick(onClick: () -> Unit, state: MutableIntState) {
    setOrbValue(state, recordOrbCount(state) + 1)
    onClick()
}

/**
 * Мягкий белый блик в верхней части шара.
 */
private fun DrawScope.drawRecordGlow(canvas: DrawScope) {
    val w = canvas.size.width
    val h = canvas.size.height
    canvas.drawOval(
        color = Color.White.copy(alpha = 0.18f),
        topLeft = Offset(w * 0.18f, h * 0.1f),
        size = Size(w * 0.5f, h * 0.18f)
    )
}

/**
 * Draws a microphone from fractions of the canvas size, so it scales with whatever size the
 * modifier gives. On a 100 px canvas the head spans x 38..62 and y 8..56, the holder arc is the
 * lower half of an oval from y 30 to 72, and the stem runs from y 70 to 88, starting just inside
 * the arc's bottom so the strokes join.
 */
@Composable
private fun MicrophoneIcon(modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        // The stroke is 9.5% of the width, about 9.5 px on a 100 px canvas; rounded caps finish
        // the arc, the stem and the base.
        val strokeWidth = w * 0.095f
        // Capsule head
        drawRoundRect(
            color = Color.White,
            topLeft = Offset(w * 0.38f, h * 0.08f),
            size = Size(w * 0.24f, h * 0.48f),
            cornerRadius = CornerRadius(w * 0.14f, w * 0.14f)
        )
        // U-shaped holder arc around the lower part of the head
        drawArc(
            color = Color.White,
            startAngle = 0f,
            sweepAngle = 180f,
            useCenter = false,
            topLeft = Offset(w * 0.22f, h * 0.30f),
            size = Size(w * 0.56f, h * 0.42f),
            style = Stroke(width = strokeWidth, cap = StrokeCap.Round)
        )
        // Vertical stem
        drawLine(
            color = Color.White,
            start = Offset(w * 0.5f, h * 0.7f),
            end = Offset(w * 0.5f, h * 0.88f),
            strokeWidth = strokeWidth,
            cap = StrokeCap.Round
        )
        // Horizontal base
        drawLine(
            color = Color.White,
            start = Offset(w * 0.35f, h * 0.88f),
            end = Offset(w * 0.65f, h * 0.88f),
            strokeWidth = strokeWidth,
            cap = StrokeCap.Round
        )
    }
}

/**
 * Public entry for screens: works out its scale and insets, then hands over to the private
 * overload of the same name. The overloads differ in parameter names, so the named arguments
 * select the private one. Every callback defaults to doing nothing; the home screen passes no
 * onHomeClick, so tapping Home there has no effect.
 */
@Composable
fun BottomNavigationBar(
    modifier: Modifier = Modifier,
    selectedType: NavType = NavType.Home,
    onHomeClick: () -> Unit = {},
    onHistoryClick: () -> Unit = {},
    onCrownClick: () -> Unit = {},
    onProfileClick: () -> Unit = {}
) {
    // Same 360 dp reference and 1..1.16 clamp as the home header, so the bar and the header scale
    // together.
    val scale = (LocalConfiguration.current.screenWidthDp / 360f).coerceIn(1f, 1.16f)

    // navigationBarsPadding lifts the bar above the system navigation bar, which edge-to-edge
    // otherwise lets content draw under. The surface is transparent with no shadow, so the screen
    // background shows through.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .navigationBarsPadding(),
        color = Color.Transparent,
        shadowElevation = 0.dp
    ) {
        BottomNavigationBar(
            scale = scale,
            type = selectedType,
            onHome = onHomeClick,
            onHistory = onHistoryClick,
            onSubscription = onCrownClick,
            onProfile = onProfileClick
        )
    }
}

private fun readToggle(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value

private fun writeToggle(
    state: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun readSwitch(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value

private fun writeSwitch(
    state: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun readText(state: androidx.compose.runtime.MutableState<String>): String = state.value

private fun readUri(state: androidx.compose.runtime.MutableState<android.net.Uri?>): android.net.Uri? = state.value

private fun readPermission(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value

private fun writePermission(
    state: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

/**
 * Runs onGranted when the permission was granted; otherwise it shows a long toast.
 */
fun onMicPermissionResult(
    onGranted: () -> Unit,
    context: Context,
    granted: Boolean
) {
    if (granted) {
        onGranted()
    } else {
        Toast.makeText(context, "Для записи нужен доступ к микрофону", Toast.LENGTH_LONG).show()
    }
}

/**
 * Stores the URI before resolving a name, so the URI is set even when the name lookup has to fall
 * back. A null uri leaves both setters uncalled.
 */
fun onFilePicked(
    context: Context,
    setUri: (android.net.Uri?) -> Unit,
    setFileName: (String) -> Unit,
    uri: android.net.Uri?
) {
    if (uri != null) {
        setUri(uri)

        Log.d("FRAZO_FILE", "Selected URI = $uri")

        // The query runs on the calling thread; from the picker callback in FrazoHomeContent that
        // is the main thread.
        val cursor = context.contentResolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME),
            null,
            null,
            null
        )

        // Prefer the provider's display name, then the last path segment, then a generic label
        val displayName = cursor?.use { c ->
            val index = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            // getColumnIndex returns -1 when the column is missing, and moveToFirst fails on an
            // empty cursor. Either case, a null cursor or a null name falls through to the next
            // fallback, and use closes the cursor in every case.
            if (index >= 0 && c.moveToFirst()) c.getString(index) else null
        } ?: uri.lastPathSegment ?: "Выбранный файл"

        setFileName(displayName)

        Log.d("FRAZO_FILE", "Selected NAME = $displayName")

        Log.d("FRAZO_FILE", "Selected NAME = $displayName")
    }
}

// Record button: each tap bumps the wave trigger, which replays the expanding wave
// rings around the orb, and then calls onClick.
@Composable
private fun RecordOrb(onClick: () -> Unit) {
    // Counts taps. Its value is the LaunchedEffect key, so every increment restarts the wave.
    val waveTrigger = remember { mutableIntStateOf(0) }
    // Starts at 1, where the canvas draws nothing, so no ring shows before the first tap.
    val waveProgress = remember { Animatable(1f) }

    LaunchedEffect(waveTrigger.intValue) {
        // Skips the first composition, when the counter is still 0, so the wave plays only after a
        // tap.
        if (waveTrigger.intValue <= 0) {
            return@LaunchedEffect
        }

        // A tap while a wave is running cancels the old effect; snapping to 0 then restarts the
        // rings from the centre over 1.1 s.
        waveProgress.snapTo(0f)
        waveProgress.animateTo(
            targetValue = 1f,
            animationSpec = tween(
                durationMillis = 1_100,
                easing = FastOutSlowInEasing,
            ),
        )
    }

    // offset moves the orb 36 dp down without changing its measured size, so the layout slot stays
    // 202 dp high.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(202.dp)
            .offset(y = 36.dp),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(modifier = Modifier.size(202.dp)) {
            // The progress is read inside the draw block, so each animation frame only redraws
            // this canvas instead of recomposing RecordOrb.
            val progress = waveProgress.value
            if (progress <= 0f || progress >= 1f) {
                return@Canvas
            }

            val center = Offset(size.width / 2f, size.height / 2f)
            // Radii and strokes are in pixels. At progress 0.5 the rings sit at 98, 152 and 169 px
            // with alphas 0.29, 0.35 and 0.21, and all three fade to zero as progress reaches 1.
            val waveRadius = 54f + 88f * progress
            val innerGap = 8f + 92f * progress
            val outerGap = 12f + 118f * progress
            val innerAlpha = 0.7f * (1f - progress)
            val outerAlpha = 0.42f * (1f - progress)

            drawCircle(
                color = Color.White.copy(alpha = 0.58f * (1f - progress)),
                radius = waveRadius,
                center = center,
                style = Stroke(width = 1.5f),
            )
            drawCircle(
                color = Color.White.copy(alpha = innerAlpha),
                radius = waveRadius + innerGap,
                center = center,
                style = Stroke(width = 1.5f),
            )
            drawCircle(
                color = Color.White.copy(alpha = outerAlpha),
                radius = waveRadius + outerGap,
                center = center,
                style = Stroke(width = 1f),
            )
        }

        // Three translucent discs of 176, 158 and 144 dp, centred by the parent box, lie under the
        // 134 dp button; later children draw on top of earlier ones.
        Box(
            modifier = Modifier
                .size(176.dp)
                .background(Color.White.copy(alpha = 0.04f), CircleShape)
                .border(1.dp, Color.White.copy(alpha = 0.5f), CircleShape),
        )
        Box(
            modifier = Modifier
                .size(158.dp)
                .background(Color(0x0F54B9FF), CircleShape)
                .border(1.dp, Color(0xFFCDEFFF).copy(alpha = 0.72f), CircleShape),
        )
        Box(
            modifier = Modifier
                .size(144.dp)
                .background(Color(0x183AABFF), CircleShape),
        )
        // Only this 134 dp disc takes taps. The shadow does not clip, and because no start or end
        // is given, the gradient runs from the top-left to the bottom-right corner.
        Box(
            modifier = Modifier
                .size(134.dp)
                .shadow(
                    elevation = 17.dp,
                    shape = CircleShape,
                    clip = false,
                )
                .background(
                    brush = Brush.linearGradient(
                        colors = listOf(
                            Color(0xFF55CAFF),
                            Color(0xFF2DA6FF),
                            Color(0xFF1686FA),
                            Color(0xFF1466E8),
                        ),
                    ),
                    shape = CircleShape,
                )
                .border(1.5.dp, Color.White.copy(alpha = 0.82f), CircleShape)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) {
                    // Incrementing the counter changes the effect key before onClick runs.
                    waveTrigger.intValue++
                    onClick()
                },
            contentAlignment = Alignment.Center,
        ) {
            // A highlight made of a full ring just inside the edge and three partial arcs. Angles
            // start at the 3 o'clock position and run clockwise, so 54° with a 118° sweep covers
            // the lower left.
            Canvas(modifier = Modifier.fillMaxSize()) {
                val stroke = Stroke(width = 3f)
                drawCircle(
                    color = Color.White.copy(alpha = 0.78f),
                    radius = size.minDimension / 2f - 2f,
                    style = stroke,
                )
                drawArc(
                    color = Color.White.copy(alpha = 0.82f),
                    startAngle = 54f,
                    sweepAngle = 118f,
                    useCenter = false,
                    topLeft = Offset(3.5f, 3.5f),
                    size = androidx.compose.ui.geometry.Size(
                        size.width - 7f,
                        size.height - 7f,
                    ),
                    style = stroke,
                )
                drawArc(
                    color = Color.White.copy(alpha = 0.78f),
                    startAngle = 234f,
                    sweepAngle = 84f,
                    useCenter = false,
                    topLeft = Offset(3.5f, 3.5f),
                    size = androidx.compose.ui.geometry.Size(
                        size.width - 7f,
                        size.height - 7f,
                    ),
                    style = stroke,
                )
                drawArc(
                    color = Color.White.copy(alpha = 0.42f),
                    startAngle = 145f,
                    sweepAngle = 34f,
                    useCenter = false,
                    topLeft = Offset(0.5f, 0.5f),
                    size = androidx.compose.ui.geometry.Size(
                        size.width - 1f,
                        size.height - 1f,
                    ),
                    style = stroke,
                )
            }
            MicrophoneIcon(
                modifier = Modifier.size(55.dp),
            )
        }
    }
}

/**
 * Spaces the four items evenly. Each item is selected when its type equals the given type, and the
 * crown item calls onSubscription.
 */
@Composable
private fun BottomNavigationBar(
    scale: Float,
    type: NavType,
    onHome: () -> Unit,
    onHistory: () -> Unit,
    onSubscription: () -> Unit,
    onProfile: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height((58f * scale).dp)
            .padding(horizontal = (8f * scale).dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        BottomNavItem("Главная", NavType.Home, type == NavType.Home, scale, onHome)
        BottomNavItem("История", NavType.History, type == NavType.History, scale, onHistory)
        BottomNavItem("Подписка", NavType.Crown, type == NavType.Crown, scale, onSubscription)
        BottomNavItem("Профиль", NavType.Profile, type == NavType.Profile, scale, onProfile)
    }
}

/**
 * At scale 1 each item is 68 dp wide with a 22 dp icon and a 10 sp label, moved 4 dp down. The
 * selected item uses the blue colour and bold text.
 */
@Composable
private fun BottomNavItem(
    label: String,
    type: NavType,
    selected: Boolean,
    scale: Float = 1f,
    onClick: () -> Unit = {}
) {
    val itemColor = if (selected) FrazoBlue else FrazoGray
    Column(
        // Clickable without a ripple indication.
        modifier = Modifier
            .width((68f * scale).dp)
            .offset(y = (4f * scale).dp)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = { onClick() }
            ),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The icon is drawn in the same colour as the label.
        NavIcon(
            Modifier.size((22f * scale).dp),
            type,
            itemColor
        )
        Spacer(modifier = Modifier.height((2f * scale).dp))
        Text(
            text = label,
            color = itemColor,
            fontSize = (10f * scale).sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            textAlign = TextAlign.Center,
            lineHeight = (11f * scale).sp,
            maxLines = 1
        )
    }
}

/**
 * A closed seven-point outline: two side tips, two inner dips and a centre peak, with a flat base.
 * The stroke is 9% of the width, with round caps.
 */
@Composable
private fun CrownIcon(modifier: Modifier, color: Color) {
    Canvas(modifier = modifier) {
        val crown = Path().apply {
            moveTo(size.width * 0.12f, size.height * 0.35f)
            lineTo(size.width * 0.30f, size.height * 0.57f)
            lineTo(size.width * 0.50f, size.height * 0.22f)
            lineTo(size.width * 0.70f, size.height * 0.57f)
            lineTo(size.width * 0.88f, size.height * 0.35f)
            lineTo(size.width * 0.78f, size.height * 0.79f)
            lineTo(size.width * 0.22f, size.height * 0.79f)
            close()
        }
        drawPath(crown, color = color, style = Stroke(width = size.width * 0.09f, cap = StrokeCap.Round))
    }
}

/**
 * Draws one of four icons from fractions of the canvas size, with a stroke 8.5% of the width. The
 * home icon is filled; the other three are outlined.
 */
@Composable
private fun NavIcon(modifier: Modifier, type: NavType, color: Color) {
    Canvas(modifier) {
        val stroke = this.size.width * 0.085f
        when (type) {
            // drawPath without a style fills the shape: a roof rising from both sides to a peak at
            // 16% height, walls down to 86%, and a door gap from 42% to 58% of the width up to 60%
            // height.
            NavType.Home -> {
                val path = Path().apply {
                    moveTo(this@Canvas.size.width * 0.13f, this@Canvas.size.height * 0.48f)
                    lineTo(this@Canvas.size.width * 0.50f, this@Canvas.size.height * 0.16f)
                    lineTo(this@Canvas.size.width * 0.87f, this@Canvas.size.height * 0.48f)
                    lineTo(this@Canvas.size.width * 0.79f, this@Canvas.size.height * 0.48f)
                    lineTo(this@Canvas.size.width * 0.79f, this@Canvas.size.height * 0.86f)
                    lineTo(this@Canvas.size.width * 0.58f, this@Canvas.size.height * 0.86f)
                    lineTo(this@Canvas.size.width * 0.58f, this@Canvas.size.height * 0.60f)
                    lineTo(this@Canvas.size.width * 0.42f, this@Canvas.size.height * 0.60f)
                    lineTo(this@Canvas.size.width * 0.42f, this@Canvas.size.height * 0.86f)
                    lineTo(this@Canvas.size.width * 0.21f, this@Canvas.size.height * 0.86f)
                    lineTo(this@Canvas.size.width * 0.21f, this@Canvas.size.height * 0.48f)
                    close()
                }
                drawPath(path, color)
            }
            // A clock: a circle with a radius of 34% of the width, one hand up to 30% height and
            // one toward the lower right.
            NavType.History -> {
                drawCircle(color = color, radius = this.size.width * 0.34f, center = Offset(this.size.width * 0.50f, this.size.height * 0.52f), style = Stroke(width = stroke))
                drawLine(color, Offset(this.size.width * 0.50f, this.size.height * 0.52f), Offset(this.size.width * 0.50f, this.size.height * 0.30f), stroke, StrokeCap.Round)
                drawLine(color, Offset(this.size.width * 0.50f, this.size.height * 0.52f), Offset(this.size.width * 0.66f, this.size.height * 0.61f), stroke, StrokeCap.Round)
            }
            NavType.Crown -> {
                val path = Path().apply {
                    moveTo(this@Canvas.size.width * 0.10f, this@Canvas.size.height * 0.31f)
                    lineTo(this@Canvas.size.width * 0.29f, this@Canvas.size.height * 0.57f)
                    lineTo(this@Canvas.size.width * 0.50f, this@Canvas.size.height * 0.19f)
                    lineTo(this@Canvas.size.width * 0.71f, this@Canvas.size.height * 0.57f)
                    lineTo(this@Canvas.size.width * 0.90f, this@Canvas.size.height * 0.31f)
                    lineTo(this@Canvas.size.width * 0.79f, this@Canvas.size.height * 0.82f)
                    lineTo(this@Canvas.size.width * 0.21f, this@Canvas.size.height * 0.82f)
                    close()
                }
                drawPath(path, color, style = Stroke(width = stroke, cap = StrokeCap.Round))
            }
            // A head circle near the top, and a shoulders arc from 195° sweeping 150° across the
            // upper half of a lower oval.
            NavType.Profile -> {
                drawCircle(color = color, radius = this.size.width * 0.16f, center = Offset(this.size.width * 0.50f, this.size.height * 0.30f), style = Stroke(width = stroke))
                drawArc(color = color, startAngle = 195f, sweepAngle = 150f, useCenter = false, topLeft = Offset(this.size.width * 0.18f, this.size.height * 0.48f), size = Size(this.size.width * 0.64f, this.size.height * 0.45f), style = Stroke(width = stroke, cap = StrokeCap.Round))
            }
        }
    }
}

private fun setFrazoText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setFrazoUri(state: MutableState<Uri?>, value: Uri?) {
    state.value = value
}

private fun readFrazoDp(state: State<Dp>): Float = state.value.value

private fun setOrbValue(state: MutableIntState, value: Int) {
    state.intValue = value
}
