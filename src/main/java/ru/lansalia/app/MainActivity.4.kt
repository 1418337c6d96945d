package ru.lansalia.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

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
    val availableWidth = maxWidth.value

    // Масштаб берётся от ширины бокса (эталон — 316dp).
    val actionScale = (availableWidth / 316f).coerceIn(0.92f, 1.16f)
    // Example: a 360dp box gives 360/316 ≈ 1.14, so the row is about 189dp tall; a 280dp box
    // clamps to 0.92, giving about 153dp.
    val actionHeight = 166.dp * actionScale
    // The clamp never goes below 1, so the images are only ever enlarged; at 316dp or narrower
    // this is 1, and from about 341dp up it stays 1.08.
    val actionHoverScale = (availableWidth / 316f).coerceIn(1f, 1.08f)
    val actionBottomGap = 4.dp

    // Центральная зона не заходит на нижний ряд логотипов.
    val centerZoneBottomPadding = actionBottomGap + actionHeight

    // The bottom padding equals the row height plus the gap, so the content is centered in the
    // space above the row.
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
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(202.dp * actionScale),
                contentAlignment = Alignment.Center
            ) {
                // scale() only changes drawing, not the measured size, so the 202dp*actionScale
                // parent reserves the space the scaled orb needs.
                Box(modifier = Modifier.scale(actionScale)) {
                    // Запись стартует сразу, если разрешение на микрофон уже есть,
                    // иначе сначала запрашивается разрешение.
                    RecordOrb(
                        remember(context, startRecord, requestRecordAudio) {
                            {
                                // The permission is checked on each tap rather than at
                                // composition, so a grant made later is seen on the next tap.
                                if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                                    PackageManager.PERMISSION_GRANTED
                                ) {
                                    startRecord()
                                } else {
                                    // This branch only asks for the permission; any start after a
                                    // grant is up to the launcher's result callback.
                                    requestRecordAudio.launch(Manifest.permission.RECORD_AUDIO)
                                }
                            }
                        }
                    )
                }
            }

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
        // Both images take weight 1f, so each gets half the row width before the negative spacing
        // overlaps them.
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
