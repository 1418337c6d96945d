/*
 * Renders a full-screen, scrollable privacy-policy page in Jetpack Compose. A cropped background
 * image sits behind a column that holds a back control, a heading and subtitle, a rounded gradient
 * card with ten numbered sections, and a footer. The card body is built from repeated
 * PrivacySection calls, with a PrivacyDivider between each pair so the gaps stay uniform. Apart
 * from the scroll position and the back control's interaction source, the screen keeps no state,
 * and navigation is left to the caller through onBackClick.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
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

/**
 * One navy shade serves every piece of text and the divider lines: full strength for headings and
 * lowered alpha (0.52, 0.38, 0.58, 0.30, 0.06) for secondary text, body text, the footer and the
 * dividers.
 */
private val PrivacyNavy = Color(0xFF051350)
/**
 * The family lists a single Font entry from a variable font resource at Normal weight, so the
 * SemiBold requests below are matched against this one entry.
 */
private val PrivacyOnest = FontFamily(Font(R.font.onest_variable, FontWeight.Normal))

/**
 * The default empty onBackClick lets the screen be composed without navigation wiring, but the
 * back control then does nothing when tapped.
 */
@Composable
fun PrivacyPolicyScreen(onBackClick: () -> Unit = {}) {
    // Box stacks its children in call order, so the image composed first is drawn behind the
    // scrolling column.
    Box(modifier = Modifier.fillMaxSize()) {
        // Crop scales the image to cover the whole box, keeps its aspect ratio and trims any
        // overflow. The null contentDescription marks it as decorative for accessibility services.
        Image(
            painter = painterResource(id = R.drawable.voice_ai_background),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )

        // Modifier order matters here. statusBarsPadding comes before verticalScroll, so the inset
        // stays outside the scrolling area and content never scrolls under the status bar. The
        // padding comes after verticalScroll, so it scrolls with the content, and its 42dp bottom
        // value leaves room below the footer.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 42.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // remember keeps the same interaction source across recompositions. It is passed
                // explicitly because this clickable overload takes both an interaction source and
                // an indication.
                val interaction = remember { MutableInteractionSource() }

                // A fixed 38dp square forms the tap target around the small chevron glyph. Setting
                // indication to null removes the ripple, so a tap gives no visual feedback.
                Box(
                    modifier = Modifier
                        .size(38.dp)
                        .clickable(
                            interactionSource = interaction,
                            indication = null,
                            onClick = onBackClick
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "‹",
                        color = PrivacyNavy,
                        fontSize = 36.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = PrivacyOnest
                    )
                }

                // This keeps a narrow 4dp gap between the 38dp tap box and the heading.
                Spacer(Modifier.width(4.dp))

                Text(
                    text = "Конфиденциальность",
                    color = PrivacyNavy,
                    fontSize = 26.9.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = PrivacyOnest
                )
            }

            Spacer(Modifier.height(12.dp))

            // The 4dp start padding shifts the subtitle slightly in from the row above.
            Text(
                text = "Как FRAZO обрабатывает и защищает ваши данные",
                modifier = Modifier.padding(start = 4.dp),
                color = PrivacyNavy.copy(alpha = 0.52f),
                fontSize = 15.7.sp,
                fontFamily = PrivacyOnest
            )

            Spacer(Modifier.height(22.dp))

            // The modifiers apply in order. The shadow is drawn first, and clip = false leaves the
            // content unclipped by its shape. The background and border reuse the same 22dp corner
            // shape so all three line up, and the final padding insets the sections 18dp inside
            // the border.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .shadow(
                        elevation = 7.dp,
                        shape = RoundedCornerShape(22.dp),
                        clip = false
                    )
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
                    .border(
                        width = 1.dp,
                        color = Color.White.copy(alpha = 0.78f),
                        shape = RoundedCornerShape(22.dp)
                    )
                    .padding(18.dp)
            ) {
                Text(
                    text = "Политика конфиденциальности FRAZO",
                    color = PrivacyNavy,
                    fontSize = 21.3.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = PrivacyOnest
                )

                Spacer(Modifier.height(6.dp))

                // The edition label is a fixed string and is not read from any other source.
                Text(
                    text = "Редакция 1.0",
                    color = PrivacyNavy.copy(alpha = 0.38f),
                    fontSize = 13.4.sp,
                    fontFamily = PrivacyOnest
                )

                Spacer(Modifier.height(20.dp))

                // Each section is a title plus body text, with a divider call between consecutive
                // sections and none after the tenth. The card therefore ends on body text plus its
                // own 18dp padding.
                PrivacySection(
                    "1. Общие положения",
                    "Настоящая политика описывает, какие данные могут обрабатываться при использовании приложения FRAZO, для чего они используются и какие возможности управления данными доступны пользователю."
                )

                PrivacyDivider()

                // The raw string opens and closes with a line break, and trimIndent drops those
                // blank first and last lines. Because the content lines already start at column
                // zero, no indentation is removed; the bullets and blank lines stay as written.
                PrivacySection(
                    "2. Какие данные обрабатываются",
                    """
В зависимости от используемых функций FRAZO может обрабатывать:

• аудио- и видеозаписи, загруженные пользователем;
• голосовые записи, созданные внутри приложения;
• текст, который пользователь вставляет для анализа;
• результаты расшифровки и анализа;
• данные истории обработок;
• адрес электронной почты при подключении почтовой интеграции;
• технические данные, необходимые для работы приложения;
• информацию о тарифе, лимитах и использовании минут.
""".trimIndent()
                )

                PrivacyDivider()

                PrivacySection(
                    "3. Для чего используются данные",
                    """
Данные используются для предоставления функций FRAZO: распознавания речи, создания транскрипций, анализа содержания, формирования кратких итогов, задач, ключевых мыслей, ответов и экспортируемых документов.

Также данные могут использоваться для сохранения истории, контроля доступных минут, работы подписки и обеспечения стабильности сервиса.
""".trimIndent()
                )

                PrivacyDivider()

                PrivacySection(
                    "4. Обработка аудио, видео и текста",
                    """
Материалы, которые пользователь передаёт в FRAZO, обрабатываются только в объёме, необходимом для выполнения выбранной функции.

Для распознавания речи и интеллектуального анализа данные могут передаваться используемым FRAZO облачным и технологическим сервисам, необходимым для выполнения обработки.
""".trimIndent()
                )

                PrivacyDivider()

                PrivacySection(
                    "5. История и результаты",
                    """
FRAZO может сохранять информацию о выполненных обработках, чтобы пользователь мог открыть результат повторно во вкладке «История».

Пользователь может удалить отдельную запись из истории, смахнув карточку влево и подтвердив удаление.
""".trimIndent()
                )

                PrivacyDivider()

                PrivacySection(
                    "6. Интеграция с почтой",
                    """
Если пользователь подключает интеграцию с электронной почтой, указанный email используется для подтверждения адреса и отправки результатов обработки.

Автоматическую отправку результатов можно включить или отключить в настройках интеграции.
""".trimIndent()
                )

                PrivacyDivider()

                PrivacySection(
                    "7. Технические данные",
                    """
Для корректной работы FRAZO могут использоваться технические идентификаторы приложения и устройства, данные о версии приложения, а также служебная информация, необходимая для авторизации запросов, учёта лимитов и предотвращения ошибок.
""".trimIndent()
                )

                PrivacyDivider()

                PrivacySection(
                    "8. Защита данных",
                    """
FRAZO применяет технические и организационные меры, направленные на защиту пользовательских данных от несанкционированного доступа, изменения, утраты или раскрытия.
""".trimIndent()
                )

                PrivacyDivider()

                PrivacySection(
                    "9. Управление данными",
                    """
Пользователь может самостоятельно удалять записи из истории, изменять адрес почтовой интеграции и отключать автоматическую отправку результатов.

Дополнительные возможности управления аккаунтом и данными могут появляться по мере развития сервиса.
""".trimIndent()
                )

                PrivacyDivider()

                PrivacySection(
                    "10. Изменения политики",
                    "Политика конфиденциальности может обновляться при изменении функций FRAZO, способов обработки данных или требований законодательства. Актуальная редакция будет доступна пользователю в приложении."
                )
            }

            Spacer(Modifier.height(22.dp))

            // align is available here because the footer is a direct child of the outer Column, so
            // only this line is centred while the rest stays start-aligned.
            Text(
                text = "FRAZO • Политика конфиденциальности",
                modifier = Modifier.align(Alignment.CenterHorizontally),
                color = PrivacyNavy.copy(alpha = 0.30f),
                fontSize = 12.9.sp,
                fontFamily = PrivacyOnest
            )
        }
    }
}

/**
 * Both Texts and the Spacer are emitted straight into the caller's layout without a wrapper. They
 * stack only because every call site is inside the card's Column.
 */
@Composable
private fun PrivacySection(title: String, text: String) {
    Text(
        text = title,
        color = PrivacyNavy,
        fontSize = 16.8.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = PrivacyOnest
    )

    Spacer(Modifier.height(7.dp))

    // A 21.5sp line height for 14.8sp text is about 1.45 times the font size, which spreads out
    // the wrapped paragraphs and the bullet list in section 2.
    Text(
        text = text,
        color = PrivacyNavy.copy(alpha = 0.58f),
        fontSize = 14.8.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = PrivacyOnest,
        lineHeight = 21.5.sp
    )
}

/**
 * This puts 18dp + 1dp + 18dp = 37dp of vertical space between one section's body and the next
 * title. The line itself is barely visible at 0.06 alpha.
 */
@Composable
private fun PrivacyDivider() {
    Spacer(Modifier.height(18.dp))

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(PrivacyNavy.copy(alpha = 0.06f))
    )

    Spacer(Modifier.height(18.dp))
}
