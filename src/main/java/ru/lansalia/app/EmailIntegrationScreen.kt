/*
 * Builds a Compose screen that links an email address in three steps: enter the address, confirm a
 * six-digit code, then manage the connected address and its auto-send switch. State lives in
 * remembered Compose variables seeded from private SharedPreferences. A one-time LaunchedEffect
 * then overwrites that state with what EmailIntegrationApi.getState reports. The sendCode,
 * verifyCode and updateAutoSend lambdas and the inline resend action all check and set one shared
 * isLoading flag, so only one request runs at a time. Each of those requests writes its result
 * back to both the Compose state and the preferences. Private helpers at the end draw the card,
 * the gradient button and the animated switch used by the step views.
 */
package ru.lansalia.app

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Base text color; dimmer variants throughout the screen come from copy(alpha = ...) on this value
 * rather than separate constants.
 */
private val EmailNavy = Color(0xFF051350)
/**
 * Every Text in this file uses this family, which is registered from a single font resource at
 * Normal weight.
 */
private val EmailOnest = FontFamily(Font(R.font.onest_variable, FontWeight.Normal))

/**
 * Used for both success and failure feedback, always after a request finishes inside a coroutine
 * launched from the screen's rememberCoroutineScope.
 */
private fun Context.showEmailMessage(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}
/**
 * Kept at file level so the same lambda instance is passed on every recomposition. The field shows
 * it only while its value is empty.
 */
private val emailPlaceholder: (@Composable () -> Unit) = {
    Text(
        "name@example.com",
        color = EmailNavy.copy(alpha = 0.38f),
        fontFamily = EmailOnest,
        fontSize = 14.5.sp
    )
}
/**
 * Six zeros mirror the six-digit limit that the code field's onValueChange enforces.
 */
private val codePlaceholder: (@Composable () -> Unit) = {
    Text(
        "000000",
        color = EmailNavy.copy(alpha = 0.35f),
        fontFamily = EmailOnest,
        fontWeight = FontWeight.SemiBold,
        fontSize = 16.3.sp
    )
}

/**
 * Hosts the whole email-linking flow. onBackClick is invoked directly by the header arrow, and
 * nothing is saved or cancelled on the way out.
 */
@Composable
fun EmailIntegrationScreen(onBackClick: () -> Unit = {}) {
    val context = LocalContext.current
    // remember keeps one preferences handle for as long as the screen stays in composition,
    // instead of looking it up on every recomposition.
    val sharedPreferences = remember {
        context.getSharedPreferences("frazo_email_integration", Context.MODE_PRIVATE)
    }
    // savedEmail is the address a code was sent to or that the server confirmed, while email is
    // the editable field text. orEmpty turns a missing key into an empty string.
    var savedEmail by remember { mutableStateOf(sharedPreferences.getString("email", "").orEmpty()) }
    // Seeded once from savedEmail. Later changes to savedEmail reach this field only where the
    // code copies them explicitly.
    var email by remember { mutableStateOf(savedEmail) }
    var codeInput by remember { mutableStateOf("") }
    var autoSend by remember { mutableStateOf(sharedPreferences.getBoolean("auto_send", false)) }
    // The cached connected flag picks the first step before the server answers. For example, a
    // stored connected=true opens straight on the Connected view.
    var step by remember { mutableStateOf(if (sharedPreferences.getBoolean("connected", false)) EmailIntegrationStep.Connected else EmailIntegrationStep.Email) }
    val scope = rememberCoroutineScope()
    // Shared guard for every network action on this screen. Each action sets it before launching
    // and clears it in finally.
    var isLoading by remember { mutableStateOf(false) }

    // Sync the locally cached integration with the server state.
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once per entry into composition, and the server's answer
        // replaces whatever was cached.
        try {
            val serverState = EmailIntegrationApi.getState()
            // When connected, email, autoSend and step are all taken from the server and mirrored
            // into preferences, so the next launch starts from the same values.
            if (serverState.connected) {
                savedEmail = serverState.email
                email = serverState.email
                autoSend = serverState.autoSend
                // apply() writes the preferences asynchronously, so the UI does not wait for the
                // disk.
                sharedPreferences.edit()
                    .putString("email", serverState.email)
                    .putBoolean("connected", true)
                    .putBoolean("auto_send", serverState.autoSend)
                    .apply()
                step = EmailIntegrationStep.Connected
            } else {
                // When not connected, the cached address is removed and both flags are reset. The
                // screen returns to the Email step with an empty field.
                sharedPreferences.edit()
                    .remove("email")
                    .putBoolean("connected", false)
                    .putBoolean("auto_send", false)
                    .apply()
                savedEmail = ""
                email = ""
                autoSend = false
                step = EmailIntegrationStep.Email
            }
        } catch (error: Exception) {
            // On any failure the cached values stay on screen unchanged, and the error is only
            // logged.
            Log.e("FRAZO_EMAIL", "Could not load integration", error)
        }
    }
    // Both branches end in Unit, so the lambda's type is () -> Unit and it can be passed straight
    // to FrazoEmailButton's onClick.
    val sendCode = {
        if (isLoading) Unit else {
            // The trimmed address becomes savedEmail only after requestCode succeeds. A failed
            // request therefore leaves savedEmail at its earlier value.
            val normalizedEmail = email.trim()
            // Set before the coroutine starts, so a second tap in the same frame already sees true
            // and is ignored.
            isLoading = true
            scope.launch {
                try {
                    EmailIntegrationApi.requestCode(normalizedEmail)
                    savedEmail = normalizedEmail
                    codeInput = ""
                    // A successful request moves to the Code step with an empty code field. This
                    // is why the toast reports savedEmail and not the raw field text.
                    step = EmailIntegrationStep.Code
                    context.showEmailMessage("Код отправлен на $savedEmail")
                } catch (error: EmailApiException) {
                    // The server's error message is shown when it is non-blank; otherwise the
                    // fixed fallback text is used.
                    context.showEmailMessage(error.message.orEmpty().ifBlank { "Не удалось отправить код" })
                } finally {
                    isLoading = false
                }
            }
            // Explicit Unit, because scope.launch returns a Job that would otherwise become this
            // branch's value.
            Unit
        }
    }
    // The code is checked against savedEmail, the address it was sent to, rather than against the
    // editable field.
    val verifyCode = {
        if (isLoading) Unit else {
            isLoading = true
            scope.launch {
                try {
                    val integration = EmailIntegrationApi.verifyCode(savedEmail, codeInput)
                    // The address returned by the server replaces both the saved value and the
                    // field text.
                    savedEmail = integration.email
                    email = integration.email
                    autoSend = integration.autoSend
                    // Persisting connected=true makes the next launch open on the Connected step
                    // even before getState answers.
                    sharedPreferences.edit()
                        .putString("email", integration.email)
                        .putBoolean("connected", true)
                        .putBoolean("auto_send", integration.autoSend)
                        .apply()
                    step = EmailIntegrationStep.Connected
                    context.showEmailMessage("Почта подключена")
                } catch (error: EmailApiException) {
                    context.showEmailMessage(error.message.orEmpty().ifBlank { "Код не подтвержден" })
                } finally {
                    isLoading = false
                }
            }
            Unit
        }
    }
    // Optimistic toggle. For example, with autoSend false a tap passes true: the switch moves at
    // once, the server's reply then decides the final value, and an error restores false.
    val updateAutoSend = { requestedValue: Boolean ->
        if (isLoading) Unit else {
            isLoading = true
            scope.launch {
                // The old value is read inside the coroutine, just before it is overwritten, so a
                // rollback can return to it.
                val previousValue = autoSend
                autoSend = requestedValue
                try {
                    val integration = EmailIntegrationApi.setAutoSend(requestedValue)
                    // The server's value wins even when it differs from requestedValue.
                    autoSend = integration.autoSend
                    // Only the auto_send key is written here; the email and connected entries stay
                    // as they were.
                    sharedPreferences.edit()
                        .putBoolean("auto_send", integration.autoSend)
                        .apply()
                } catch (error: EmailApiException) {
                    autoSend = previousValue
                    context.showEmailMessage(error.message.orEmpty().ifBlank { "Не удалось изменить настройку" })
                } finally {
                    isLoading = false
                }
            }
            Unit
        }
    }

    // The Box layers the cropped background image underneath the scrollable content column.
    Box(modifier = Modifier.fillMaxSize()) {
        Image(
            painter = painterResource(id = R.drawable.voice_ai_background),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // The padding comes after verticalScroll, so the 36dp bottom gap is part of the scrolled
        // content and not fixed to the screen edge.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 36.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The remembered interaction source with indication = null gives the back area no
                // ripple, the same pattern the other text links use.
                val backInteractionSource = remember { MutableInteractionSource() }
                Box(
                    modifier = Modifier
                        .size(38.dp)
                        .clickable(
                            interactionSource = backInteractionSource,
                            indication = null,
                            onClick = onBackClick
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        "‹",
                        color = EmailNavy,
                        fontFamily = EmailOnest,
                        fontSize = 36.sp,
                        fontWeight = FontWeight.Normal
                    )
                }
                Spacer(modifier = Modifier.width(4.dp))
                Text(
                    "Интеграция с почтой",
                    color = EmailNavy,
                    fontFamily = EmailOnest,
                    fontSize = 26.9.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            Spacer(modifier = Modifier.height(28.dp))
            // Only the branch for the current step is composed, so switching step replaces the
            // whole card below the header.
            when (step) {
                EmailIntegrationStep.Email -> {
                    Text(
                        "Получайте готовые разборы и транскрипции прямо на почту.",
                        color = EmailNavy.copy(alpha = 0.72f),
                        fontFamily = EmailOnest,
                        fontSize = 16.8.sp,
                        fontWeight = FontWeight.Normal,
                        lineHeight = 24.2.sp
                    )
                    Spacer(modifier = Modifier.height(22.dp))
                    EmailGlassCard {
                        Text("Email", color = EmailNavy, fontFamily = EmailOnest, fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(modifier = Modifier.height(12.dp))
                        OutlinedTextField(
                            value = email,
                            onValueChange = { email = it },
                            modifier = Modifier.fillMaxWidth(),
                            placeholder = emailPlaceholder,
                            singleLine = true,
                            shape = RoundedCornerShape(16.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedContainerColor = Color.White.copy(alpha = 0.62f),
                                unfocusedContainerColor = Color.White.copy(alpha = 0.52f),
                                focusedBorderColor = Color(0xFF168AF5),
                                unfocusedBorderColor = EmailNavy.copy(alpha = 0.10f)
                            )
                        )
                        Spacer(modifier = Modifier.height(18.dp))
                        val isEmailReady = email.trim().let { it.contains("@") && it.substringAfter("@").contains(".") }
                        // A disabled button never calls sendCode. While it is enabled, the
                        // isLoading check inside sendCode still rejects repeat taps during a
                        // request.
                        FrazoEmailButton(text = "Продолжить", enabled = isEmailReady, onClick = sendCode)
                    }
                }

                EmailIntegrationStep.Code -> {
                    Text(
                        "Подтвердите почту",
                        color = EmailNavy,
                        fontFamily = EmailOnest,
                        fontSize = 24.6.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        "Мы отправили 6-значный код на\n$savedEmail",
                        color = EmailNavy.copy(alpha = 0.62f),
                        fontFamily = EmailOnest,
                        fontSize = 16.2.sp,
                        lineHeight = 23.1.sp
                    )
                    Spacer(modifier = Modifier.height(22.dp))
                    EmailGlassCard {
                        Text("Код подтверждения", color = EmailNavy, fontFamily = EmailOnest, fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(modifier = Modifier.height(12.dp))
                        OutlinedTextField(
                            value = codeInput,
                            onValueChange = { codeInput = it.filter(Char::isDigit).take(6) },
                            modifier = Modifier.fillMaxWidth(),
                            placeholder = codePlaceholder,
                            singleLine = true,
                            shape = RoundedCornerShape(16.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedContainerColor = Color.White.copy(alpha = 0.62f),
                                unfocusedContainerColor = Color.White.copy(alpha = 0.52f),
                                focusedBorderColor = Color(0xFF168AF5),
                                unfocusedBorderColor = EmailNavy.copy(alpha = 0.10f)
                            )
                        )
                        Spacer(modifier = Modifier.height(18.dp))
                        // The confirm button unlocks only at exactly six digits, which is the most
                        // the field accepts.
                        val isCodeComplete = codeInput.length == 6
                        FrazoEmailButton(text = "Подтвердить", enabled = isCodeComplete, onClick = verifyCode)
                        Spacer(modifier = Modifier.height(16.dp))
                        val resendInteractionSource = remember { MutableInteractionSource() }
                        Text(
                            "Отправить код повторно",
                            modifier = Modifier.align(Alignment.CenterHorizontally).clickable(
                                interactionSource = resendInteractionSource,
                                indication = null
                            ) {
                                // Resending reuses savedEmail and stays on the Code step. It
                                // clears any typed code but does not change the email field.
                                if (!isLoading) {
                                    isLoading = true
                                    scope.launch {
                                        try {
                                            EmailIntegrationApi.requestCode(savedEmail)
                                            codeInput = ""
                                            context.showEmailMessage("Код отправлен на $savedEmail")
                                        } catch (error: EmailApiException) {
                                            context.showEmailMessage(error.message.orEmpty().ifBlank { "Не удалось отправить код" })
                                        } finally {
                                            isLoading = false
                                        }
                                    }
                                }
                            },
                            color = Color(0xFF168AF5),
                            fontFamily = EmailOnest,
                            fontSize = 15.1.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        val changeEmailInteractionSource = remember { MutableInteractionSource() }
                        // Going back to edit the address is local only: no request is made,
                        // preferences are untouched, and codeInput keeps its digits.
                        Text(
                            "Изменить email",
                            modifier = Modifier.align(Alignment.CenterHorizontally).clickable(
                                interactionSource = changeEmailInteractionSource,
                                indication = null
                            ) { step = EmailIntegrationStep.Email },
                            color = EmailNavy.copy(alpha = 0.48f),
                            fontFamily = EmailOnest,
                            fontSize = 14.6.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }

                EmailIntegrationStep.Connected -> {
                    EmailGlassCard {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(
                                modifier = Modifier
                                    .size(40.dp)
                                    .background(color = Color(0xFFE4F8EC), shape = CircleShape),
                                contentAlignment = Alignment.Center
                            ) {
                                Text("✓", color = Color(0xFF2FAE68), fontFamily = EmailOnest, fontSize = 24.6.sp, fontWeight = FontWeight.Bold)
                            }
                            Spacer(modifier = Modifier.width(12.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                Text("Почта подключена", color = EmailNavy, fontFamily = EmailOnest, fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
                                Spacer(modifier = Modifier.height(2.dp))
                                // Shows savedEmail, which after verification or the initial sync
                                // holds the address returned by the server.
                                Text(savedEmail, color = EmailNavy.copy(alpha = 0.52f), fontFamily = EmailOnest, fontSize = 15.1.sp)
                            }
                        }
                        Spacer(modifier = Modifier.height(20.dp))
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(1.dp)
                                .background(color = EmailNavy.copy(alpha = 0.07f))
                        )
                        Spacer(modifier = Modifier.height(18.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text("Автоматически отправлять", color = EmailNavy, fontFamily = EmailOnest, fontSize = 16.8.sp, fontWeight = FontWeight.SemiBold)
                                Spacer(modifier = Modifier.height(3.dp))
                                Text("Новые разборы и транскрипции", color = EmailNavy.copy(alpha = 0.46f), fontFamily = EmailOnest, fontSize = 14.sp)
                            }
                            // The switch reports !checked, so every tap requests the opposite of
                            // the current autoSend value through updateAutoSend.
                            EmailAutoSendSwitch(checked = autoSend, onCheckedChange = updateAutoSend)
                        }
                        Spacer(modifier = Modifier.height(20.dp))
                        val resetInteractionSource = remember { MutableInteractionSource() }
                        Text(
                            "Изменить почту",
                            modifier = Modifier.align(Alignment.CenterHorizontally).clickable(
                                interactionSource = resetInteractionSource,
                                indication = null
                            ) {
                                // Returns to the Email step with the field prefilled, but the
                                // connection is not revoked. Preferences still say connected, so
                                // reopening the screen lands on Connected again.
                                if (!isLoading) {
                                    email = savedEmail
                                    codeInput = ""
                                    step = EmailIntegrationStep.Email
                                }
                            },
                            color = Color(0xFF168AF5),
                            fontFamily = EmailOnest,
                            fontSize = 15.1.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                    Spacer(modifier = Modifier.height(18.dp))
                    // This explanatory note is shown only in the Connected state.
                    Text(
                        "После подключения автоматической отправки новые результаты FRAZO могут приходить на указанную почту.",
                        modifier = Modifier.padding(horizontal = 4.dp),
                        color = EmailNavy.copy(alpha = 0.45f),
                        fontFamily = EmailOnest,
                        fontSize = 14.sp,
                        lineHeight = 19.8.sp
                    )
                }
            }
        }
    }
}

/**
 * Shared card container. The shadow is drawn before the background and border so it sits outside
 * them, and the final 18dp padding insets the content from the border. The ColumnScope receiver
 * lets callers use align and weight, which the Code and Connected steps rely on.
 */
@Composable
private fun EmailGlassCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(elevation = 7.dp, shape = RoundedCornerShape(22.dp), clip = false)
            .background(
                brush = Brush.linearGradient(
                    colors = listOf(
                        Color(0xFFF8FCFF).copy(alpha = 0.96f),
                        Color(0xFFEEF8FF).copy(alpha = 0.96f),
                        Color(0xFFE6F4FF).copy(alpha = 0.96f)
                    )
                ),
                shape = RoundedCornerShape(22.dp)
            )
            .border(width = 1.dp, color = Color.White.copy(alpha = 0.78f), shape = RoundedCornerShape(22.dp))
            .padding(18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content
    )
}

/**
 * enabled drives both the look and the clickable modifier, so a disabled button ignores taps and
 * onClick never fires.
 */
@Composable
private fun FrazoEmailButton(
    text: String,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .shadow(
                elevation = if (enabled) 5.dp else 0.dp,
                shape = RoundedCornerShape(18.dp),
                clip = false
            )
            .background(
                brush = Brush.verticalGradient(
                    colors = if (enabled) {
                        listOf(
                            Color(0xFF45B9FF),
                            Color(0xFF168AF5),
                            Color(0xFF0875E9)
                        )
                    } else {
                        listOf(Color(0xFFBBDDF3), Color(0xFFAACFEA))
                    }
                ),
                shape = RoundedCornerShape(18.dp)
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        // The label is dimmed when disabled so it matches the paler disabled gradient.
        Text(
            text,
            color = Color.White.copy(alpha = if (enabled) 1f else 0.72f),
            fontFamily = EmailOnest,
            fontSize = 15.7.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * The thumb's travel comes from the track size: the 48dp track minus 3dp padding on each side
 * leaves 42dp, and 42dp minus the 22dp thumb gives the 20dp target offset. The move is animated
 * over 220 ms.
 */
@Composable
private fun EmailAutoSendSwitch(checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    val thumbOffset by animateDpAsState(
        targetValue = if (checked) 20.dp else 0.dp,
        animationSpec = tween(220),
        label = "emailAutoSendThumb"
    )
    val interactionSource = remember { MutableInteractionSource() }
    // clickable comes before padding, so the whole 48x28dp track accepts taps and not just the
    // padded interior.
    Box(
        modifier = Modifier
            .width(48.dp)
            .height(28.dp)
            .background(
                color = if (checked) Color(0xFF168AF5) else Color(0xFFD4E2EB),
                shape = RoundedCornerShape(14.dp)
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null
            ) { onCheckedChange(!checked) }
            .padding(3.dp)
    ) {
        // The thumb starts at CenterStart, and the animated offset slides it right by up to 20dp
        // when checked.
        Box(
            modifier = Modifier
                .size(22.dp)
                .offset(x = thumbOffset)
                .align(Alignment.CenterStart)
                .shadow(elevation = 2.dp, shape = CircleShape, clip = false)
                .background(color = Color.White, shape = CircleShape)
        )
    }
}
