/*
 * Renders a help screen with a collapsible FAQ list followed by a support form whose text goes to
 * sendSupportMessage. HelpScreen remembers the index of the open FAQ entry, the draft message, a
 * sending flag and a BringIntoViewRequester, and uses a composition-bound coroutine scope for both
 * the focus scroll and the submit call. Tapping a question changes openIndex, while typing or the
 * paste button changes message. The send button reads message, sets isSending and launches
 * sendSupportMessage with both state holders, so that function can update them. The button's
 * shadow, gradient and enabled flag are recomputed from message and isSending on every
 * recomposition.
 */
package ru.lansalia.app

import androidx.compose.animation.animateContentSize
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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * One FAQ entry as a question and answer pair; it is private, so it is used only by the static
 * list below.
 */
private data class HelpFaqItem(val question: String, val answer: String)

/**
 * Base colour for almost all text on this screen; most uses lower its alpha, e.g. 0.88 for
 * questions and 0.56 for answers, to get lighter shades.
 */
private val HelpNavy = Color(0xFF051350)
/**
 * A single variable font registered at Normal weight; every Text here sets this family explicitly
 * and passes its own fontWeight.
 */
private val HelpOnest = FontFamily(Font(R.font.onest_variable, FontWeight.Normal))

/**
 * Fixed FAQ content with nine entries, rendered in list order; the list index doubles as the
 * entry's identity for openIndex.
 */
private val HelpFaqItems = listOf(
    HelpFaqItem(
        question = "Как работает FRAZO?",
        answer = "Запишите голос, загрузите аудио или видео либо вставьте текст. FRAZO расшифрует материал и подготовит краткое содержание, ключевые мысли, задачи и другие результаты.",
    ),
    HelpFaqItem(
        question = "Какие файлы можно загрузить?",
        answer = "FRAZO поддерживает основные форматы аудио и видео, включая MP3, WAV, M4A, MP4 и MOV.",
    ),
    HelpFaqItem(
        question = "Сколько времени занимает обработка?",
        answer = "Обычно обработка занимает несколько минут. Время зависит от длительности файла и текущей нагрузки сервиса.",
    ),
    HelpFaqItem(
        question = "Где найти мои разборы?",
        answer = "Все сохранённые результаты находятся во вкладке «История».",
    ),
    HelpFaqItem(
        question = "Как удалить запись из истории?",
        answer = "Откройте «Историю», смахните нужную карточку влево и нажмите на значок корзины.",
    ),
    HelpFaqItem(
        question = "Как отправлять результаты на почту?",
        answer = "Откройте «Профиль» → «Интеграция с почтой», укажите email и подтвердите его кодом. После подключения можно включить автоматическую отправку результатов.",
    ),
    HelpFaqItem(
        question = "Какие форматы экспорта доступны?",
        answer = "На бесплатном тарифе доступен TXT в рамках лимита. FRAZO поддерживает TXT и DOCX. FRAZO Pro — TXT, DOCX, PDF, JPG и SRT.",
    ),
    HelpFaqItem(
        question = "Где посмотреть остаток минут?",
        answer = "Остаток минут отображается в приложении и на экране подписки.",
    ),
    HelpFaqItem(
        question = "Что делать, если обработка не завершилась?",
        answer = "Проверьте подключение к интернету и попробуйте повторить загрузку. Если проблема сохраняется, обратитесь в поддержку.",
    ),
)

/**
 * The back action defaults to a no-op, so the screen can be composed without navigation wired in.
 */
@Composable
fun HelpScreen(onBackClick: () -> Unit = {}) {
    // Holds the index of the single expanded FAQ entry, or null when all are collapsed, so at most
    // one answer is visible at a time.
    val openIndex = remember { mutableStateOf<Int?>(null) }
    // Draft support text shared by the text field, the paste button, the character counter and the
    // send button; it is passed by reference to sendSupportMessage.
    val message = remember { mutableStateOf("") }
    // Starts false, and the send click sets it to true; while it is true, canSend is false and the
    // button label changes.
    val isSending = remember { mutableStateOf(false) }
    // This scope is tied to the composition, so work launched on it, including the submit call, is
    // cancelled if HelpScreen leaves composition.
    val scope = rememberCoroutineScope()
    // Attached to the text field below; calling bringIntoView on it asks the enclosing
    // verticalScroll to scroll the field's bounds into view.
    val bringIntoViewRequester = remember { BringIntoViewRequester() }
    // Read during composition because CompositionLocals cannot be read inside the click lambdas
    // that use them later.
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current

    Box(modifier = Modifier.fillMaxSize()) {
        // Decorative full-screen background with no content description; Crop scales it to cover
        // the box, cutting off overflow instead of leaving empty bands.
        Image(
            painter = painterResource(R.drawable.voice_ai_background),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )

        // Modifier order matters here: status bar and keyboard insets are applied before
        // verticalScroll, so the scrollable viewport shrinks above the keyboard. The final padding
        // sits inside the scroll, so it scrolls with the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 40.dp),
        ) {
            // Header row with a 38 dp tap target for back; indication = null removes the ripple,
            // so a tap gives no visual feedback.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(38.dp)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = onBackClick,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "‹",
                        color = HelpNavy,
                        fontSize = 36.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = HelpOnest,
                    )
                }
                Spacer(modifier = Modifier.width(4.dp))
                Text(
                    text = "Помощь",
                    color = HelpNavy,
                    fontSize = 26.9.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = HelpOnest,
                )
            }

            // Spacing between the header, the subtitle and the FAQ card.
            Spacer(modifier = Modifier.height(12.dp))

            Text(
                text = "Ответы на частые вопросы о FRAZO",
                color = HelpNavy.copy(alpha = 0.52f),
                fontSize = 15.7.sp,
                fontFamily = HelpOnest,
                modifier = Modifier.padding(start = 4.dp),
            )

            Spacer(modifier = Modifier.height(22.dp))

            // FAQ card. Since clip = false, the shadow is drawn without clipping, and the
            // background and border share the same 22 dp rounded shape so their edges line up.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .shadow(7.dp, RoundedCornerShape(22.dp), clip = false)
                    .background(
                        brush = Brush.linearGradient(
                            colors = listOf(
                                Color(0xFFF8FCFF).copy(alpha = 0.96f),
                                Color(0xFFEEF8FF).copy(alpha = 0.96f),
                                Color(0xFFE6F4FF).copy(alpha = 0.96f),
                            ),
                        ),
                        shape = RoundedCornerShape(22.dp),
                    )
                    .border(
                        width = 1.dp,
                        color = Color.White.copy(alpha = 0.78f),
                        shape = RoundedCornerShape(22.dp),
                    )
                    .padding(horizontal = 16.dp, vertical = 4.dp),
            ) {
                // isOpen is computed per entry on each recomposition from openIndex, so changing
                // that one state value redraws which answer is shown and each +/− sign.
                HelpFaqItems.forEachIndexed { index, item ->
                    val isOpen = index == openIndex.value
                    // animateContentSize comes before clickable and padding, so the height change
                    // when the answer appears or disappears is animated, covering the whole padded
                    // row.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .animateContentSize()
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                            ) {
                                // Toggle rule: tapping the open entry collapses it, and tapping
                                // any other entry opens it and closes the previous one. For
                                // example, with openIndex = 2, tapping entry 2 sets null and
                                // tapping entry 5 sets 5.
                                openIndex.value = if (isOpen) null else index
                            }
                            .padding(vertical = 15.dp),
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // weight(1f) lets a long question wrap within the remaining width and
                            // keeps the sign pinned at the right edge.
                            Text(
                                text = item.question,
                                color = HelpNavy.copy(alpha = 0.88f),
                                fontSize = 16.2.sp,
                                fontWeight = FontWeight.Medium,
                                fontFamily = HelpOnest,
                                modifier = Modifier.weight(1f),
                            )
                            Spacer(modifier = Modifier.width(10.dp))
                            Text(
                                text = if (isOpen) "−" else "+",
                                color = Color(0xFF168AF5),
                                fontSize = 23.sp,
                                fontWeight = FontWeight.Medium,
                                fontFamily = HelpOnest,
                            )
                        }

                        // The answer is only composed while open, so it takes no space when
                        // collapsed, and the change in size is what animateContentSize animates.
                        if (isOpen) {
                            Spacer(modifier = Modifier.height(10.dp))
                            Text(
                                text = item.answer,
                                color = HelpNavy.copy(alpha = 0.56f),
                                fontSize = 14.8.sp,
                                fontWeight = FontWeight.Normal,
                                fontFamily = HelpOnest,
                                lineHeight = 20.9.sp,
                            )
                        }
                    }

                    // Dividers go only between entries: with nine items, eight lines are drawn and
                    // none follows the last one.
                    if (index != HelpFaqItems.lastIndex) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(1.dp)
                                .background(HelpNavy.copy(alpha = 0.06f)),
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(20.dp))

            // Heading and hint text for the support form below the FAQ card.
            Text(
                text = "Поддержка FRAZO",
                color = HelpNavy,
                fontSize = 22.4.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = HelpOnest,
                modifier = Modifier.padding(start = 2.dp),
            )

            Spacer(modifier = Modifier.height(4.dp))

            Text(
                text = "Опишите вопрос или проблему — мы постараемся помочь.",
                color = HelpNavy.copy(alpha = 0.46f),
                fontSize = 14.6.sp,
                fontFamily = HelpOnest,
                lineHeight = 19.8.sp,
                modifier = Modifier.padding(start = 2.dp),
            )

            Spacer(modifier = Modifier.height(14.dp))

            // The input card has a fixed 255 dp height, so the text field's weight(1f) fills what
            // remains after the 8 dp spacer and the button row, and longer text scrolls inside the
            // field.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(255.dp)
                    .background(
                        color = Color.White.copy(alpha = 0.53f),
                        shape = RoundedCornerShape(22.dp),
                    )
                    .border(
                        width = 1.dp,
                        color = Color.White.copy(alpha = 0.74f),
                        shape = RoundedCornerShape(22.dp),
                    )
                    .padding(15.dp),
            ) {
                BasicTextField(
                    value = message.value,
                    // Input longer than 4000 characters is rejected
                    onValueChange = { value ->
                        if (value.length <= 4000) {
                            message.value = value
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .bringIntoViewRequester(bringIntoViewRequester)
                        .onFocusChanged { focusState ->
                            if (focusState.isFocused) {
                                scope.launch {
                                    bringIntoViewRequester.bringIntoView()
                                }
                            }
                        },
                    textStyle = TextStyle(
                        color = HelpNavy,
                        fontSize = 15.1.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = HelpOnest,
                        lineHeight = 20.9.sp,
                    ),
                    decorationBox = { innerTextField ->
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // The placeholder is shown only while the draft is exactly empty; a
                            // draft made only of spaces hides it even though canSend stays false.
                            if (message.value.isEmpty()) {
                                Text(
                                    text = "Опишите вашу проблему...",
                                    color = HelpNavy.copy(alpha = 0.32f),
                                    fontSize = 15.1.sp,
                                    fontWeight = FontWeight.Normal,
                                    fontFamily = HelpOnest,
                                )
                            }
                            // BasicTextField requires its decoration box to call innerTextField
                            // exactly once. Drawing it after the placeholder in the same top-start
                            // Box lets the cursor sit over the hint.
                            innerTextField()
                        }
                    },
                )

                Spacer(modifier = Modifier.height(8.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Paste button styled with the same gradient as the enabled send button, drawn
                    // without a ripple.
                    Box(
                        modifier = Modifier
                            .height(38.dp)
                            .shadow(3.dp, RoundedCornerShape(18.dp), clip = false)
                            .background(
                                brush = Brush.verticalGradient(
                                    colors = listOf(
                                        Color(0xFF45B9FF),
                                        Color(0xFF168AF5),
                                        Color(0xFF0875E9),
                                    ),
                                ),
                                shape = RoundedCornerShape(18.dp),
                            )
                            .border(
                                width = 1.dp,
                                color = Color.White.copy(alpha = 0.55f),
                                shape = RoundedCornerShape(18.dp),
                            )
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                            ) {
                                // A clipboard with no text becomes an empty string. The isNotBlank
                                // check then leaves the draft unchanged for empty or
                                // whitespace-only clips.
                                val clip = clipboard.getText()?.text.orEmpty()
                                if (clip.isNotBlank()) {
                                    // Replaces the draft rather than appending to it, and
                                    // truncates instead of rejecting. For example, a
                                    // 5200-character clip keeps its first 4000 characters, and the
                                    // counter shows 4000 / 4 000.
                                    message.value = clip.take(4000)
                                }
                            }
                            .padding(horizontal = 14.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = "Вставить из буфера",
                            color = Color.White,
                            fontSize = 13.4.sp,
                            fontWeight = FontWeight.Medium,
                            fontFamily = HelpOnest,
                        )
                    }
                    // A weighted spacer pushes the counter to the right edge whatever the button's
                    // width.
                    Spacer(modifier = Modifier.weight(1f))
                    // Counts raw characters of the draft, including leading and trailing spaces
                    // that the send click trims off.
                    Text(
                        text = "${message.value.length} / 4 000",
                        color = HelpNavy.copy(alpha = 0.34f),
                        fontSize = 12.3.sp,
                        fontFamily = HelpOnest,
                    )
                }
            }

            Spacer(modifier = Modifier.height(14.dp))

            // Sending needs at least one non-whitespace character and no submission in progress;
            // this one flag drives the shadow, the gradient and the clickable's enabled state
            // below.
            val canSend = message.value.isNotBlank() && !isSending.value

            // Send button: when canSend is false, it loses its shadow, switches to a pale
            // two-colour gradient and ignores taps through enabled = false.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .shadow(
                        elevation = if (canSend) 5.dp else 0.dp,
                        shape = RoundedCornerShape(18.dp),
                        clip = false,
                    )
                    .background(
                        brush = Brush.verticalGradient(
                            colors = if (canSend) {
                                listOf(
                                    Color(0xFF45B9FF),
                                    Color(0xFF168AF5),
                                    Color(0xFF0875E9),
                                )
                            } else {
                                listOf(
                                    Color(0xFFC7DDEA),
                                    Color(0xFFB3D0E2),
                                )
                            },
                        ),
                        shape = RoundedCornerShape(18.dp),
                    )
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        enabled = canSend,
                    ) {
                        // The text is trimmed and captured before the launch, so edits made while
                        // the request runs do not change what is submitted. isSending is set
                        // synchronously, so the button is disabled on the next recomposition even
                        // before the coroutine starts, which blocks a double tap. Nothing in this
                        // file sets isSending back to false; only sendSupportMessage receives
                        // the state that could clear it.
                        val textToSubmit = message.value.trim()
                        isSending.value = true
                        // The trimmed text and both state holders go to sendSupportMessage, so
                        // that function, not this screen, decides what happens to the draft and
                        // the flag after the request.
                        scope.launch {
                            sendSupportMessage(
                                textToSend = textToSubmit,
                                context = context,
                                supportText = message,
                                supportSending = isSending,
                            )
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                // The label follows isSending alone, so it reads as sending for as long as the
                // flag stays true.
                Text(
                    text = if (isSending.value) "Отправляем..." else "Отправить",
                    color = Color.White,
                    fontSize = 15.7.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = HelpOnest,
                )
            }

            Spacer(modifier = Modifier.height(22.dp))

            // align is available because this Text is a direct child of the scrolling Column; it
            // centres only the footer while everything else stays start-aligned.
            Text(
                text = "FRAZO • Версия 1.0.0",
                color = HelpNavy.copy(alpha = 0.30f),
                fontSize = 12.9.sp,
                fontFamily = HelpOnest,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            )
        }
    }
}
