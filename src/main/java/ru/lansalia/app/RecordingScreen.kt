/*
 * Records microphone audio into an AAC .m4a file in the app cache while showing a scrolling live
 * waveform, a seconds timer and a pulsing microphone button. A DisposableEffect creates and starts
 * the MediaRecorder when the screen enters composition, and stops and releases it when the screen
 * leaves. The recorder and an isRecording flag are Compose state shared by three parts: a
 * LaunchedEffect that polls amplitude into a 61-cell level list, the dispose block, and the finish
 * handler. Tapping the finish button hands that state to finishRealRecording through lambdas. It
 * stops the recorder, clears the state and passes the file Uri, the file name and the speaker-mode
 * choice to onFinish. The speaker-mode pill toggles that choice for pro users and otherwise calls
 * onProRequired.
 */
package ru.lansalia.app

import android.content.Context
import android.media.MediaRecorder
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import android.widget.Toast
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import kotlinx.coroutines.delay

/**
 * Shared by the title, the timer, the back chevron and the pill texts, so they all use one navy
 * tone.
 */
private val RecordingNavy = Color(0xFF051350)
/**
 * Single-weight family built from a variable font resource, used by the title, the timer and the
 * pill labels.
 */
private val RecordingOnest = FontFamily(
    Font(R.font.onest_variable, weight = FontWeight.Normal)
)

/**
 * onFinish is called only once a non-empty file exists. The back chevron calls onBack as it is, so
 * the recorder is stopped and released in onDispose once the caller removes the screen from
 * composition.
 */
@Composable
fun RecordingScreen(
    isPro: Boolean,
    onProRequired: () -> Unit,
    onBack: () -> Unit,
    onFinish: (Uri, String, Boolean) -> Unit,
) {
    val context = LocalContext.current
    val config = LocalConfiguration.current
    // Width factor against a 360 dp baseline, clamped to 0.94..1.16. A 411 dp screen gives about
    // 1.14, and a 320 dp screen would give 0.89, which is raised to 0.94. Most sizes and offsets
    // below multiply by it.
    val uiScale = (config.screenWidthDp / 360f).coerceIn(0.94f, 1.16f)
    val heightScale = (config.screenHeightDp / 640f).coerceIn(1f, 1.18f)
    // Scales the waveform area from the width left after 44 dp of margins, measured against 316
    // dp, so a 360 dp screen gives exactly 1.0.
    val waveScale = ((config.screenWidthDp - 44f) / 316f).coerceIn(0.92f, 1.16f)
    // Same ratio as uiScale but never below 1, so the status offset only grows on wider screens.
    val sizeScale = (config.screenWidthDp / 360f).coerceIn(1f, 1.16f)

    val statusTop = 60f * sizeScale
    val orbSize = 44f * uiScale
    val orbTop = statusTop + 8f
    val controlsGap = 17f * uiScale
    val contentHeight = 166f * waveScale
    val contentTop = orbTop + (config.screenHeightDp - 82f - orbTop - contentHeight - 4f) / 2f - waveScale * 10f
    val centerSize = 210f * uiScale
    // The 210-unit circle block is centred on contentTop, so in the 360x640 example its top is at
    // 218 − 105 = 113 dp.
    val centerTop = contentTop - centerSize / 2f
    // The wave row sits 318 units below the circle top, under the timer at +228 and the label at
    // +280. In the example it lands at 113 + 318 = 431 dp.
    val waveTop = centerTop + 318f * uiScale
    val bottomPadding = 40f * uiScale
    // uiScale enlarged by 14% and clamped to 1.10..1.32, so uiScale 1.0 gives 1.14.
    val speakerScale = (1.14f * uiScale).coerceIn(1.10f, 1.32f)
    // Two-speaker choice is held here because the pill does not own it. It is passed to
    // finishRealRecording and becomes the last onFinish argument.
    var speakerMode by remember { mutableStateOf(false) }

    // The timestamp is taken once, on first composition. remember keeps the same name across
    // recompositions, so start, finish and dispose all use one file.
    val outputFileName = remember {
        "frazo_recording_${System.currentTimeMillis()}.m4a"
    }
    // File in the cache directory. The recorder writes to its absolute path, and
    // finishRealRecording checks its size.
    val outputFile = remember {
        File(context.cacheDir, outputFileName)
    }
    // Holds the recorder only after start has succeeded, so null means there is nothing to stop or
    // release. The wave effect, onDispose and the finish lambdas all read it.
    var mediaRecorder by remember {
        mutableStateOf<MediaRecorder?>(null)
    }
    // True only between a successful start and a stop. It guards the stop calls, because
    // MediaRecorder.stop throws when the recorder is not recording.
    var isRecording by remember {
        mutableStateOf(false)
    }

    // Keyed on Unit, so the recorder is configured and started once per entry into composition and
    // torn down in onDispose. Source, format and encoder are set before the output file and
    // prepare, following the MediaRecorder setup order.
    DisposableEffect(Unit) {
        val startedRecorder = MediaRecorder()

        try {
            startedRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            startedRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            startedRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            startedRecorder.setAudioEncodingBitRate(128_000)
            startedRecorder.setAudioSamplingRate(44_100)
            startedRecorder.setOutputFile(outputFile.absolutePath)

            startedRecorder.prepare()
            startedRecorder.start()

            // State is set only after start returns. A failure in any setup call therefore leaves
            // mediaRecorder null and isRecording false: the wave effect returns early, and the
            // finish button shows its "not created" toast.
            mediaRecorder = startedRecorder
            isRecording = true

            Log.d("FRAZO_RECORD", "Recording started: ${outputFile.absolutePath}")
        } catch (error: Exception) {
            Log.e("FRAZO_RECORD", "Could not start recording", error)

            // The half-configured recorder is released here because it was never stored in state,
            // so onDispose could not reach it.
            try {
                startedRecorder.release()
            } catch (_: Exception) {
                // Ignore cleanup errors.
            }

            // This toast and the log are the only signs of failure. The screen still renders and
            // the timer keeps counting.
            Toast.makeText(
                context,
                "Не удалось начать запись",
                Toast.LENGTH_LONG
            ).show()
        }

        onDispose {
            // Stop and free the recorder when the screen leaves composition.
            val recorder = mediaRecorder

            // Reads the current state. After finishRealRecording has released and cleared the
            // recorder, this branch is skipped, so the recorder is not released twice.
            if (recorder != null) {
                try {
                    // Stop is tried only while recording. Any stop failure is swallowed so that
                    // release below still runs.
                    if (isRecording) {
                        recorder.stop()
                    }
                } catch (_: Exception) {
                    // Ignore error after interrupted recording.
                }

                try {
                    recorder.release()
                } catch (_: Exception) {
                    // Ignore release error.
                }
            }

            // Cleared after release, so a wave loop that is still running ends at its next check.
            mediaRecorder = null
            isRecording = false
        }
    }



    // Ring buffer of 61 display levels in 0..1, oldest first. Each wave step drops index 0 and
    // appends the newest level, so the size stays 61, matching the 61 cells RecordingWaveform
    // divides its width into.
    val liveWaveLevels = remember {
        mutableStateListOf<Float>().apply {
            repeat(61) {
                add(0f)
            }
        }
    }

    // Runs from 0 to 1 during each 90 ms step to slide every cell left by one cell width. It is
    // snapped back to 0 after the list shifts.
    val waveAnimationProgress = remember {
        Animatable(0f)
    }

    // Level of the cell sliding in from the right during the current step. RecordingWaveform draws
    // it as a 62nd cell before it is appended to the list.
    var enteringWaveLevel by remember {
        mutableStateOf(0f)
    }

    // Restarts when isRecording or mediaRecorder changes, and only works once a started recorder
    // is in state. Each pass samples the amplitude, turns it into a level through several
    // smoothing stages, then suspends for a 90 ms scroll animation. The 61 cells therefore span
    // roughly 5.5 s of audio.
    LaunchedEffect(isRecording, mediaRecorder) {
        val recorder = mediaRecorder ?: return@LaunchedEffect

        if (!isRecording) return@LaunchedEffect

        // Clears levels left from an earlier run, so a restart begins flat.
        for (index in liveWaveLevels.indices) {
            liveWaveLevels[index] = 0f
        }

        val recorderStartedAt = SystemClock.elapsedRealtime()
        var lastAmplitudeDebugAt = 0L

        // Loop-local filter state: an adaptive reference level in dB, the smoothed display level,
        // and the two previous raw magnitudes used for the median.
        var smoothedAmplitudeDb = 0f
        var displayLevel = 0f
        var previousPreviousMagnitude = 0f
        var previousMagnitude = 0f
        var hasAmplitudeBaseline = false

        // Re-reads both state values on each pass, so finishing, disposing or replacing the
        // recorder ends the loop after the current step.
        while (isRecording && mediaRecorder === recorder) {
            // maxAmplitude gives the peak since the previous call. Any throw is treated as
            // silence.
            val amplitude = try {
                recorder.maxAmplitude
            } catch (_: Throwable) {
                0
            }

            // Amplitudes of 0 or 1 would give 0 dB or less, so they map straight to 0.
            val rawMagnitude = if (amplitude > 1) {
                // For example, an amplitude of 1000 gives 60 dB.
                val amplitudeDb = 20f * log10(amplitude.toFloat())

                // The first audible sample seeds the reference, so the adaptation below does not
                // start from 0 dB.
                if (!hasAmplitudeBaseline) {
                    smoothedAmplitudeDb = amplitudeDb
                    hasAmplitudeBaseline = true
                }

                val elapsedSinceRecordingStart = SystemClock.elapsedRealtime() - recorderStartedAt
                val reference = smoothedAmplitudeDb

                // For the first 1.1 s the reference follows the input quickly (0.40). After that
                // it drops fast (0.26) toward quieter input, creeps (0.008) when input is up to 3
                // dB louder, and stays fixed for anything louder. Peaks above the background floor
                // therefore stand out. Example: with a 50 dB reference, 62 dB input after warm-up
                // leaves the reference at 50.
                val referenceSmoothing = if (elapsedSinceRecordingStart < 1_100L) {
                    0.40f
                } else if (amplitudeDb < reference) {
                    0.26f
                } else if (amplitudeDb <= reference + 3f) {
                    0.008f
                } else {
                    0f
                }

                smoothedAmplitudeDb +=
                    (amplitudeDb - smoothedAmplitudeDb) * referenceSmoothing

                // Only energy more than 4 dB above the reference counts, so 62 dB over a 50 dB
                // reference gives 62 − 50 − 4 = 8.
                val relativeEnergy = max(
                    amplitudeDb - smoothedAmplitudeDb - 4f,
                    0f
                )

                // 18 dB of excess maps to full scale, so 8 / 18 is about 0.44.
                val normalizedMagnitude = (relativeEnergy / 18f)
                    .coerceIn(0f, 1f)

                // Output is forced to 0 during the 1.1 s warm-up while the reference settles.
                // Afterwards sqrt lifts quiet values, turning 0.44 into about 0.67.
                if (elapsedSinceRecordingStart < 1_100L) {
                    0f
                } else {
                    sqrt(normalizedMagnitude)
                }
            } else {
                0f
            }

            // With three values, the sum minus the max and the min leaves the middle one. For
            // 0.67, 0 and 0.2 that is 0.87 − 0.67 − 0 = 0.2, so a lone one-step spike is dropped.
            val neighborhoodSum =
                rawMagnitude + previousMagnitude + previousPreviousMagnitude

            val neighborhoodMax = max(
                rawMagnitude,
                max(previousMagnitude, previousPreviousMagnitude)
            )

            val neighborhoodMin = min(
                rawMagnitude,
                min(previousMagnitude, previousPreviousMagnitude)
            )

            // Median of the last three magnitudes.
            val medianMagnitude =
                neighborhoodSum - neighborhoodMax - neighborhoodMin

            // Soft compression m / (1 + 0.65 m): 0.67 becomes about 0.47 and a median of 1 about
            // 0.61. The result is then clamped to at most 0.68.
            val tamedMagnitude =
                (medianMagnitude / (1f + medianMagnitude * 0.65f))
                    .coerceIn(0f, 0.68f)

            // A rise closes 75% of the gap per step and a fall 42%, so bars jump up and decay over
            // several steps. Rising from 0 toward 0.47 gives 0.35; falling back toward 0 then
            // gives about 0.20.
            val displaySmoothing = if (tamedMagnitude > displayLevel) {
                0.75f
            } else {
                0.42f
            }

            displayLevel +=
                (tamedMagnitude - displayLevel) * displaySmoothing

            // Small leftovers snap to 0, so decaying bars end as flat dots instead of lingering.
            if (displayLevel < 0.035f) {
                displayLevel = 0f
            }

            val levelForEnteringCell = displayLevel
                .coerceIn(0f, 1f)

            // Set before the animation, so the incoming right-hand cell is drawn at its new level
            // while it slides in.
            enteringWaveLevel = levelForEnteringCell

            // Each step starts from 0. animateTo suspends for about 90 ms and so sets the pace of
            // the loop.
            waveAnimationProgress.snapTo(0f)
            waveAnimationProgress.animateTo(
                targetValue = 1f,
                animationSpec = tween(
                    durationMillis = 90,
                    easing = LinearEasing
                )
            )

            // Once the slide ends, shifting the buffer and snapping back to 0 leaves every cell
            // where the animation finished, so the scroll looks continuous.
            liveWaveLevels.removeAt(0)
            liveWaveLevels.add(levelForEnteringCell)
            waveAnimationProgress.snapTo(0f)

            // Limits the debug log to at most once every 2 s. Because lastAmplitudeDebugAt starts
            // at 0, the first pass always logs.
            if (SystemClock.elapsedRealtime() - lastAmplitudeDebugAt >= 2_000L) {
                Log.d(
                    "FRAZO_WAVE",
                    "amplitude=$amplitude level=$displayLevel"
                )

                lastAmplitudeDebugAt = SystemClock.elapsedRealtime()
            }

            // The history keeps raw magnitudes, not smoothed ones, so the median sees unfiltered
            // input.
            previousPreviousMagnitude = previousMagnitude
            previousMagnitude = rawMagnitude

        }
    }

    // Seconds since the screen entered composition. It counts whether or not recording started.
    var elapsedSeconds by remember { mutableIntStateOf(0) }

    // Ticks once per second until the composition is left. Each tick is a separate delay, so the
    // count is approximate.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1_000)
            elapsedSeconds++
        }
    }


    // One transition drives three values. The halo scale and alpha share a 1.7 s period and move
    // in step, while the button uses 1.3 s.
    val infinitePulse = rememberInfiniteTransition(label = "frazo_record_pulse")

    val mainPulseScale by infinitePulse.animateFloat(
        initialValue = 0.985f,
        targetValue = 1.035f,
        animationSpec = infiniteRepeatable(
            animation = tween(1_300, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "button_scale"
    )

    // At its peak the 188-unit halo reaches about 205 units, inside the 210-unit centre block.
    val haloPulseScale by infinitePulse.animateFloat(
        initialValue = 0.960f,
        targetValue = 1.090f,
        animationSpec = infiniteRepeatable(
            animation = tween(1_700, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "halo_scale"
    )

    val haloPulseAlpha by infinitePulse.animateFloat(
        initialValue = 0.100f,
        targetValue = 0.250f,
        animationSpec = infiniteRepeatable(
            animation = tween(1_700, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "halo_alpha"
    )

    Box(
        modifier = Modifier.fillMaxSize()
    ) {
        // The background fills the whole screen and sits beneath the system bar paddings applied
        // by the next box.
        Image(
            painter = painterResource(R.drawable.voice_ai_background),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )

        Box(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
        ) {
            val backInteractionSource = remember {
                MutableInteractionSource()
            }

            // The whole orb-sized box is the tap target. indication is null, so no ripple is
            // shown.
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .offset(
                        x = (18f * uiScale).dp,
                        y = controlsGap.dp
                    )
                    .size(orbSize.dp)

                    .clickable(
                        interactionSource = backInteractionSource,
                        indication = null,
                        onClick = {
                            onBack()
                        }
                    ),
                contentAlignment = Alignment.Center
            ) {
                // Two strokes meeting at 28% of the width and half the height form a left-pointing
                // chevron.
                Canvas(
                    modifier = Modifier.size(18.dp * uiScale)
                ) {
                    val stroke = (2.4f * uiScale).dp.toPx()
                    drawLine(
                        color = RecordingNavy,
                        start = Offset(size.width * 0.72f, size.height * 0.08f),
                        end = Offset(size.width * 0.28f, size.height * 0.50f),
                        strokeWidth = stroke,
                        cap = StrokeCap.Round
                    )
                    drawLine(
                        color = RecordingNavy,
                        start = Offset(size.width * 0.28f, size.height * 0.50f),
                        end = Offset(size.width * 0.72f, size.height * 0.92f),
                        strokeWidth = stroke,
                        cap = StrokeCap.Round
                    )
                }
            }

            // Title on top, then the speaker pill, separated by the same gap as the back button's
            // top offset.
            Column(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .offset(y = (25f * uiScale).dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "Запись",
                    color = RecordingNavy,
                    fontSize = 33.6.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = RecordingOnest,
                    letterSpacing = 0.sp
                )

                Spacer(
                    modifier = Modifier.height(controlsGap.dp)
                )

                // The toggle lambda flips speakerMode here. The pill itself decides whether a tap
                // toggles or asks for pro.
                RecordingSpeakerModePill(
                    isPro = isPro,
                    scale = speakerScale,
                    enabled = speakerMode,
                    onToggle = { speakerMode = !speakerMode },
                    onProRequired = onProRequired
                )
            }

            // Concentric circles drawn largest first, so the smaller ones sit on top: pulsing halo
            // 188, ring 174, tinted disc 158 and the pulsing gradient button 136, each times
            // uiScale.
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .offset(y = centerTop.dp)
                    .size(centerSize.dp),
                contentAlignment = Alignment.Center
            ) {
                Box(
                    modifier = Modifier
                        .size(188.dp * uiScale)
                        .graphicsLayer {
                            scaleX = haloPulseScale
                            scaleY = haloPulseScale
                        }
                        .background(
                            color = Color(0xFF70C5FF)
                                .copy(alpha = haloPulseAlpha),
                            shape = CircleShape
                        )
                )

                Box(
                    modifier = Modifier
                        .size(174.dp * uiScale)
                        .border(
                            width = 1.dp,
                            color = Color.White.copy(alpha = 0.55f),
                            shape = CircleShape
                        )
                )

                Box(
                    modifier = Modifier
                        .size(158.dp * uiScale)
                        .background(
                            color = Color(0x1250B9FF),
                            shape = CircleShape
                        )
                        .border(
                            width = 1.dp,
                            color = Color(0xFFD8F0FF)
                                .copy(alpha = 0.72f),
                            shape = CircleShape
                        )
                )

                // graphicsLayer comes before the shadow, gradient and border in the chain, so it
                // scales all three together.
                Box(
                    modifier = Modifier
                        .size(136.dp * uiScale)
                        .graphicsLayer {
                            scaleX = mainPulseScale
                            scaleY = mainPulseScale
                        }
                        .shadow(
                            elevation = 18.dp,
                            shape = CircleShape,
                            clip = false
                        )
                        .background(
                            brush = Brush.linearGradient(
                                listOf(
                                    Color(0xFF5AD1FF),
                                    Color(0xFF2BA9FF),
                                    Color(0xFF1689FC),
                                    Color(0xFF1768EB)
                                )
                            ),
                            shape = CircleShape
                        )
                        .border(
                            width = 1.5f.dp,
                            color = Color.White.copy(alpha = 0.82f),
                            shape = CircleShape
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // Soft highlight oval in the upper left of the button, drawn beneath the
                    // microphone.
                    Canvas(
                        modifier = Modifier.fillMaxSize()
                    ) {
                        drawOval(
                            color = Color.White.copy(alpha = 0.18f),
                            topLeft = Offset(
                                x = size.width * 0.18f,
                                y = size.height * 0.10f
                            ),
                            size = Size(
                                width = size.width * 0.50f,
                                height = size.height * 0.18f
                            )
                        )
                    }

                    RecordingMicrophone(
                        modifier = Modifier.size(56.dp * uiScale)
                    )
                }
            }

            // Minutes do not wrap at 60: 125 s shows 02:05 and 3600 s shows 60:00.
            val timerText = "%02d:%02d".format(
                elapsedSeconds / 60,
                elapsedSeconds % 60
            )

            // The timer, the label and the wave are all offset from centerTop, so they move
            // together with the circle.
            Text(
                text = timerText,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .offset(
                        y = (centerTop + 228f * uiScale).dp
                    ),
                color = RecordingNavy,
                fontSize = 33.6.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = RecordingOnest,
                letterSpacing = 0.sp
            )

            Text(
                text = "Слушаю...",
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .offset(
                        y = (centerTop + 280f * uiScale).dp
                    ),
                color = Color(0xFF66738A),
                fontSize = 20.2.sp,
                fontWeight = FontWeight.Medium
            )

            // Reading waveAnimationProgress.value here makes the screen recompose on every
            // animation frame, which is what scrolls the wave.
            RecordingWaveform(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .offset(
                        y = waveTop.dp
                    ),
                scale = uiScale,
                levels = liveWaveLevels,
                enteringLevel = enteringWaveLevel,
                scrollProgress = waveAnimationProgress.value
            )

            // A corner radius of half the 58-unit height makes the finish button a full pill.
            val finishShape = RoundedCornerShape(29.dp * uiScale)
            val finishInteractionSource = remember {
                MutableInteractionSource()
            }

            // State goes through getter and setter lambdas, so finishRealRecording reads the
            // recorder as it is at tap time and can clear the screen's state.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .offset(y = (-bottomPadding).dp)
                    .width(290.dp * uiScale)
                    .height(58.dp * uiScale)
                    .shadow(
                        elevation = 14.dp,
                        shape = finishShape,
                        clip = false
                    )
                    .background(
                        brush = Brush.verticalGradient(
                            listOf(
                                Color(0xFFFF6A72),
                                Color(0xFFFF2637),
                                Color(0xFFF0001A)
                            )
                        ),
                        shape = finishShape
                    )
                    .border(
                        width = 1.4f.dp,
                        color = Color.White.copy(alpha = 0.78f),
                        shape = finishShape
                    )
                    .clickable(
                        interactionSource = finishInteractionSource,
                        indication = null,
                        onClick = {
                            finishRealRecording(
                                context = context,
                                file = outputFile,
                                onFinish = onFinish,
                                mediaRecorderState = { mediaRecorder },
                                isRecordingState = { isRecording },
                                setRecorder = { mediaRecorder = it },
                                onStatusChanged = { isRecording = it },
                                speakerMode = speakerMode
                            )
                        }
                    ),
                contentAlignment = Alignment.Center
            ) {
                Row(
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        modifier = Modifier
                            .size(20.dp * uiScale)
                            .background(
                                color = Color.White,
                                shape = RoundedCornerShape(
                                    5.dp * uiScale
                                )
                            )
                    )

                    Spacer(
                        modifier = Modifier.width(12.dp * uiScale)
                    )

                    Text(
                        text = "Завершить",
                        color = Color.White,
                        fontSize = 20.2.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
    }
}


/**
 * Pill row for the two-speaker option. For pro users the whole row toggles an animated switch;
 * otherwise a tap calls onProRequired and a lock label replaces the switch.
 */
@Composable
private fun RecordingSpeakerModePill(
    isPro: Boolean,
    scale: Float = 1f,
    enabled: Boolean,
    onToggle: () -> Unit,
    onProRequired: () -> Unit
) {
    val height = 32.dp * scale
    val radius = 16.dp * scale

    val pillBackground = Color.White.copy(alpha = 0.72f)
    val pillInteractionSource = remember {
        MutableInteractionSource()
    }

    Row(
        modifier = Modifier
            .width(210.dp * scale)
            .height(height)
            .background(
                color = pillBackground,
                shape = RoundedCornerShape(radius)
            )
            .border(
                width = 1.dp,
                color = Color.White.copy(alpha = 0.90f),
                shape = RoundedCornerShape(radius)
            )
            .clickable(
                interactionSource = pillInteractionSource,
                indication = null,
                onClick = {
                    if (isPro) {
                        // This is the only path that changes enabled. The caller owns the value,
                        // so the pill never changes state on its own.
                        onToggle()
                    } else {
                        onProRequired()
                    }
                }
            )
            .padding(horizontal = 11.dp * scale),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "2 спикера",
            modifier = Modifier.weight(1f),
            color = RecordingNavy.copy(
                alpha = if (isPro) {
                    0.80f
                } else {
                    0.48f
                }
            ),
            fontSize = 13.4.sp * scale,
            fontWeight = FontWeight.SemiBold,
            fontFamily = RecordingOnest
        )

        // The non-pro layout shows the lock text, and the main label above is dimmed to 0.48
        // alpha.
        if (!isPro) {
            Text(
                text = "🔒 Только Pro",
                color = RecordingNavy.copy(alpha = 0.42f),
                fontSize = 11.2.sp * scale,
                fontWeight = FontWeight.Medium,
                fontFamily = RecordingOnest
            )
        } else {
            // Colour and thumb animate over the same 220 ms, so they move together.
            val trackColor by animateColorAsState(
                targetValue = if (enabled) {
                    Color(0xFF168AF5)
                } else {
                    Color(0xFFD5E0EC)
                },
                animationSpec = tween(
                    durationMillis = 220
                )
            )

            // The track is 36 wide with 2 of padding on each side, leaving 32. A 16-unit thumb
            // offset by the radius of 16 ends flush at the right edge; at offset 0 it sits at the
            // left. The inner height of 20 − 4 = 16 matches the thumb.
            val thumbOffset by animateDpAsState(
                targetValue = if (enabled) radius else 0.dp,
                animationSpec = tween(
                    durationMillis = 220
                )
            )

            Box(
                modifier = Modifier
                    .width(36.dp * scale)
                    .height(20.dp * scale)
                    .background(
                        color = trackColor,
                        shape = RoundedCornerShape(10.dp * scale)
                    )
                    .padding(2.dp * scale)
            ) {
                Box(
                    modifier = Modifier
                        .offset(
                            x = thumbOffset
                        )
                        .size(radius)
                        .background(
                            color = Color.White,
                            shape = CircleShape
                        )
                )
            }
        }
    }
}

/**
 * Draws each level as a dot or a round-capped bar centred on one horizontal line, with every cell
 * shifted left by scrollProgress of a cell width.
 */
@Composable
private fun RecordingWaveform(
    modifier: Modifier = Modifier,
    scale: Float = 1f,
    levels: List<Float>,
    enteringLevel: Float,
    scrollProgress: Float,
) {
    Canvas(
        modifier = modifier.size(width = 357.dp * scale, height = 85.dp * scale)
    ) {

        // The 61 cells fill the width exactly, so the entering 62nd cell starts just past the
        // right edge.
        val cellWidth = size.width / 61f

        val centerY = size.height / 2f

        val dotRadius = 2.17f.dp.toPx() * scale

        val barWidth = 3.71f.dp.toPx() * scale

        val maxBarHeight = 62.dp.toPx() * scale

        val color = Color(0xFF4DA3FF)

        // Index 61 takes its value from enteringLevel. getOrElse treats a shorter list as zeros.
        for (index in 0 until 62) {
            val level = (
                if (index == 61) {
                    enteringLevel
                } else {
                    levels.getOrElse(index) { 0f }
                }
                ).coerceIn(0f, 1f)

            // Each cell centre sits at (index + 0.5) cell widths minus the scroll. At progress 0,
            // index 61 lands at 61.5 widths, past the edge, and is skipped. At progress 1, index 0
            // lands at −0.5 and is skipped, while index 61 sits at 60.5.
            val x = cellWidth *
                    (index + 0.5f - scrollProgress.coerceIn(0f, 1f))

            if (
                x < 0f ||
                x > size.width
            ) {
                continue
            }

            // Levels under 0.16 are drawn as dots, so quiet input reads as a dotted line.
            if (level < 0.160f) {
                drawCircle(
                    color = color.copy(alpha = 0.72f),
                    radius = dotRadius,
                    center = Offset(
                        x = x,
                        y = centerY
                    )
                )
            } else {
                // Smoothstep l²(3 − 2l): level 0.5 stays 0.5 and 0.2 becomes 0.104, which steepens
                // the middle range.
                val curve = level *
                        level *
                        (3f - level * 2f)

                // Bars start at the dot diameter so they grow out of the dot size; level 0.5 adds
                // half of maxBarHeight.
                val barHeight = dotRadius * 2f + curve * maxBarHeight

                drawLine(
                    color = color,
                    start = Offset(
                        x = x,
                        y = centerY - barHeight / 2f
                    ),
                    end = Offset(
                        x = x,
                        y = centerY + barHeight / 2f
                    ),
                    strokeWidth = barWidth,
                    cap = StrokeCap.Round
                )
            }
        }
    }
}


/**
 * Draws a white microphone glyph in proportions of its own size: capsule, cradle arc, stem and
 * base.
 */
@Composable
private fun RecordingMicrophone(
    modifier: Modifier = Modifier
) {
    Canvas(
        modifier = modifier
    ) {
        // Stroke width scales with the canvas, so the glyph keeps its look at any size.
        val stroke = size.width * 0.095f

        drawRoundRect(
            color = Color.White,
            topLeft = Offset(
                x = size.width * 0.38f,
                y = size.height * 0.08f
            ),
            size = Size(
                width = size.width * 0.24f,
                height = size.height * 0.48f
            ),
            cornerRadius = CornerRadius(
                x = size.width * 0.14f,
                y = size.width * 0.14f
            )
        )

        // In Compose, angles start at three o'clock and run clockwise, so a sweep from 0 to 180
        // draws the lower half as the cradle under the capsule.
        drawArc(
            color = Color.White,
            startAngle = 0f,
            sweepAngle = 180f,
            useCenter = false,
            topLeft = Offset(
                x = size.width * 0.22f,
                y = size.height * 0.30f
            ),
            size = Size(
                width = size.width * 0.56f,
                height = size.height * 0.42f
            ),
            style = Stroke(
                width = stroke,
                cap = StrokeCap.Round
            )
        )

        // Stem runs from just below the arc to the base line at 88% of the height.
        drawLine(
            color = Color.White,
            start = Offset(
                x = size.width * 0.50f,
                y = size.height * 0.70f
            ),
            end = Offset(
                x = size.width * 0.50f,
                y = size.height * 0.88f
            ),
            strokeWidth = stroke,
            cap = StrokeCap.Round
        )

        drawLine(
            color = Color.White,
            start = Offset(
                x = size.width * 0.35f,
                y = size.height * 0.88f
            ),
            end = Offset(
                x = size.width * 0.65f,
                y = size.height * 0.88f
            ),
            strokeWidth = stroke,
            cap = StrokeCap.Round
        )
    }
}

/**
 * Stops the current recorder and clears the screen state. It reports the file to onFinish only if
 * the file exists and is non-empty; any failure is logged and shown as a toast. State arrives as
 * getters and setters, so values are read at call time.
 */
private fun finishRealRecording(
    context: Context,
    file: File,
    onFinish: (Uri, String, Boolean) -> Unit,
    mediaRecorderState: () -> MediaRecorder?,
    isRecordingState: () -> Boolean,
    setRecorder: (MediaRecorder?) -> Unit,
    onStatusChanged: (Boolean) -> Unit,
    speakerMode: Boolean
) {
    val recorder = mediaRecorderState()

    // Covers both a recorder that never started and a second tap after a finish has already
    // cleared the state.
    if (recorder == null || !isRecordingState()) {
        Toast.makeText(
            context,
            "Запись не была создана",
            Toast.LENGTH_LONG
        ).show()
        return
    }

    try {
        recorder.stop()
        // The flag is cleared only after stop returns. If stop throws, the flag and recorder stay
        // set, and onDispose will attempt stop and release again.
        onStatusChanged(false)

        // Release and clearing come before the size check, so even an empty file leaves the
        // recorder freed. A further tap then hits the guard above.
        recorder.release()
        setRecorder(null)

        Log.d(
            "FRAZO_RECORD",
            "Recording finished: ${file.length()} bytes"
        )

        // Throwing here sends the empty-file case into the same log and toast as recorder
        // failures.
        if (!file.exists() || file.length() == 0L) {
            throw IllegalStateException("Recorded file is empty")
        }

        // The file is left in the cache directory and handed over as a file-scheme Uri.
        onFinish(
            Uri.fromFile(file),
            file.name,
            speakerMode
        )
    } catch (error: Exception) {
        Log.e("FRAZO_RECORD", "Could not finish recording", error)

        Toast.makeText(
            context,
            "Не удалось сохранить запись",
            Toast.LENGTH_LONG
        ).show()
    }
}

/**
 * Stops the recorder if still recording, releases it, clears the state and deletes the output
 * file. Each step is attempted even if an earlier one fails.
 */
private fun cancelRealRecording(
    file: File,
    mediaRecorderState: () -> MediaRecorder?,
    isRecordingState: () -> Boolean,
    setRecorder: (MediaRecorder?) -> Unit,
    onStatusChanged: (Boolean) -> Unit
) {
    val recorder = mediaRecorderState()

    if (recorder != null) {
        try {
            if (isRecordingState()) {
                recorder.stop()
            }
        } catch (_: Exception) {
            // Ignore error after interrupted recording.
        }

        try {
            recorder.release()
        } catch (_: Exception) {
            // Ignore release error.
        }
    }

    // State is cleared whether or not stop or release threw, so later calls see no recorder.
    setRecorder(null)
    onStatusChanged(false)

    // Removes the recorded file. The boolean result of delete is not checked.
    if (file.exists()) {
        file.delete()
    }
}
