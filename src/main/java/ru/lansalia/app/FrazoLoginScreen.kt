/*
 * Builds a two-step email login screen in Compose: the user enters an email to request a one-time
 * code, then enters a six-digit code to sign in. All screen state lives in remembered MutableState
 * holders. The button handlers launch suspend helpers in the composition's coroutine scope and
 * pass them the holders themselves, so the helpers can update loading, error, step and
 * verification, and the UI recomposes from those values. The card shows the email form when step
 * is LoginStep.Email and the code form otherwise. LoginPrimaryButton is the shared gradient action
 * button for both steps.
 */
package ru.lansalia.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Primary dark text colour, reused at lower alpha for secondary text and field borders.
 */
val LoginNavy = Color(0xFF051350)

/**
 * Declares a single Font entry at Normal weight, and every Text on this screen uses this family,
 * including the SemiBold and Bold ones.
 */
private val LoginOnest = FontFamily(Font(R.font.onest_variable, FontWeight.Normal))

@Composable
fun FrazoLoginScreen(
    onBackClick: () -> Unit = {},
    onLoginSuccess: () -> Unit = {}
) {
    // The step decides which form the card shows; every value other than Email selects the code
    // form. These holders use remember rather than rememberSaveable, so their values persist
    // across recompositions but not across a configuration change.
    val step = remember { mutableStateOf(LoginStep.Email) }
    val email = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }
    // A single error slot serves both steps. Text is shown only when the value is non-blank, and
    // switching back to the email step does not clear it.
    val error = remember { mutableStateOf<String?>(null) }
    // Once this is true, the code step's button stays disabled and reads "Готово ✓". No code in
    // this file sets it back to false.
    val isVerified = remember { mutableStateOf(false) }
    // The scope is cancelled when the composable leaves composition, so coroutines started from
    // the buttons are cancelled with it.
    val scope = rememberCoroutineScope()

    Box(modifier = Modifier.fillMaxSize()) {
        // Decorative full-screen background with no content description. Crop scales it to fill
        // the box and trims the overflow.
        Image(
            painter = painterResource(R.drawable.voice_ai_background),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )

        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(start = 20.dp, end = 20.dp, top = 16.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // With indication set to null the back area gets no ripple. The remembered source
                // keeps the same interaction state across recompositions.
                val backInteractionSource = remember { MutableInteractionSource() }
                Box(
                    Modifier
                        .size(38.dp)
                        .clickable(indication = null, interactionSource = backInteractionSource, onClick = onBackClick),
                    contentAlignment = Alignment.Center
                ) {
                    Text("‹", color = LoginNavy, fontSize = 36.sp, fontFamily = LoginOnest)
                }
                Spacer(Modifier.width(4.dp))
                Text(
                    "Войти в FRAZO",
                    color = LoginNavy,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = LoginOnest
                )
            }

            Spacer(Modifier.height(30.dp))

            // Modifier order matters here: the shadow is drawn before the background, the border
            // sits on top of the gradient, and the padding is applied last so it insets the
            // content inside the border.
            Column(
                Modifier
                    .fillMaxWidth()
                    .shadow(7.dp, RoundedCornerShape(22.dp), clip = false)
                    .background(
                        Brush.linearGradient(
                            listOf(Color(0xFFF8FCFF), Color(0xFFEEF8FF), Color(0xFFE6F4FF))
                        ),
                        RoundedCornerShape(22.dp)
                    )
                    .border(1.dp, Color.White.copy(alpha = 0.78f), RoundedCornerShape(22.dp))
                    .padding(18.dp)
            ) {
                if (step.value == LoginStep.Email) {
                    Text(
                        "Введите вашу почту",
                        color = LoginNavy,
                        fontSize = 19.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = LoginOnest
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "Мы отправим одноразовый код для входа.",
                        color = LoginNavy.copy(alpha = 0.5f),
                        fontSize = 13.5.sp,
                        fontFamily = LoginOnest
                    )
                    Spacer(Modifier.height(18.dp))

                    OutlinedTextField(
                        value = email.value,
                        onValueChange = { email.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("name@example.com") },
                        singleLine = true,
                        shape = RoundedCornerShape(16.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = Color.White.copy(alpha = 0.6f),
                            unfocusedContainerColor = Color.White.copy(alpha = 0.52f),
                            focusedBorderColor = Color(0xFF168AF5),
                            unfocusedBorderColor = LoginNavy.copy(alpha = 0.1f)
                        )
                    )
                    Spacer(Modifier.height(18.dp))
                    LoginPrimaryButton(
                        text = if (isLoading.value) "Отправляем..." else "Получить код",
                        enabled = !isLoading.value && email.value.contains("@") && email.value.substringAfter("@").contains("."),
                        onClick = { scope.launch { requestEmailCodeAndAdvance(isLoading, error, email, code, step) } }
                    )
                    // Error text appears under the button only when it is non-blank, so an empty
                    // string hides it just as null does.
                    if (!error.value.isNullOrBlank()) {
                        Spacer(Modifier.height(10.dp))
                        Text(error.value ?: "", color = Color(0xFFD93025), fontSize = 12.5.sp, fontFamily = LoginOnest)
                    }
                } else {
                    Text(
                        "Проверьте почту",
                        color = LoginNavy,
                        fontSize = 19.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = LoginOnest
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "Код отправлен на\n${email.value}",
                        color = LoginNavy.copy(alpha = 0.5f),
                        fontSize = 13.5.sp,
                        lineHeight = 20.sp,
                        fontFamily = LoginOnest
                    )
                    Spacer(Modifier.height(18.dp))
                    // Typing or pasting is reduced to digits and then capped at six characters.
                    // For example, "12-34 56 78" becomes "123456", so the field never holds more
                    // than six digits.
                    OutlinedTextField(
                        value = code.value,
                        onValueChange = { value -> code.value = value.filter { it.isDigit() }.take(6) },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("000000") },
                        singleLine = true,
                        shape = RoundedCornerShape(16.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = Color.White.copy(alpha = 0.6f),
                            unfocusedContainerColor = Color.White.copy(alpha = 0.52f),
                            focusedBorderColor = Color(0xFF168AF5),
                            unfocusedBorderColor = LoginNavy.copy(alpha = 0.1f)
                        )
                    )
                    Spacer(Modifier.height(18.dp))
                    // The verified state is checked before loading, so after success the label
                    // stays "Готово ✓" even if isLoading is still true.
                    LoginPrimaryButton(
                        text = when {
                            isVerified.value -> "Готово ✓"
                            isLoading.value -> "Входим..."
                            else -> "Продолжить"
                        },
                        enabled = !isLoading.value && !isVerified.value && code.value.length == 6,
                        onClick = { scope.launch { verifyEmailCodeAndLogin(onLoginSuccess, isLoading, error, email, code, isVerified) } }
                    )
                    // Shows the same shared error slot as the email step, so a message from the
                    // email request can still appear here.
                    if (!error.value.isNullOrBlank()) {
                        Spacer(Modifier.height(10.dp))
                        Text(error.value ?: "", color = Color(0xFFD93025), fontSize = 12.5.sp, fontFamily = LoginOnest)
                    }
                    Spacer(Modifier.height(14.dp))
                    val changeEmailInteractionSource = remember { MutableInteractionSource() }
                    Text(
                        "Изменить email",
                        color = Color(0xFF168AF5),
                        fontSize = 13.5.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = LoginOnest,
                        modifier = Modifier
                            .align(Alignment.CenterHorizontally)
                            .clickable(indication = null, interactionSource = changeEmailInteractionSource) {
                                // Going back keeps the email so it can be edited, and clears the
                                // code so an old code is not reused. The error and isVerified
                                // values are left as they are.
                                step.value = LoginStep.Email
                                code.value = ""
                            }
                    )
                }
            }
        }
    }
}

/**
 * Full-width, 44dp action button with a gradient fill. Its look and clickability both follow the
 * enabled flag.
 */
@Composable
private fun LoginPrimaryButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .shadow(if (enabled) 5.dp else 0.dp, RoundedCornerShape(18.dp), clip = false)
            .background(
                Brush.verticalGradient(
                    if (enabled) listOf(Color(0xFF45B9FF), Color(0xFF168AF5), Color(0xFF0875E9))
                    else listOf(Color(0xFFBCDDF2), Color(0xFFAED0E8))
                ),
                RoundedCornerShape(18.dp)
            )
            .clickable(indication = null, interactionSource = interactionSource, enabled = enabled) { onClick() },
        contentAlignment = Alignment.Center
    ) {
        // The label is always white on both gradients. The callers change the label text itself to
        // show loading and completion.
        Text(text, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = LoginOnest)
    }
}
