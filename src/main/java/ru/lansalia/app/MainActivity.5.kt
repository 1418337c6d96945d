package ru.lansalia.app

import android.Manifest
import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

private val FrazoNavy = Color(0xFF071A3D)

private fun checkRecordAudio(context: Context, function: () -> Unit, launcher: ManagedActivityResultLauncher<String, *>) {
    // Zero is PackageManager.PERMISSION_GRANTED, so the function runs only when the permission is
    // already granted; otherwise only the request is launched.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == 0) {
        function.invoke()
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
    function: () -> Unit,
    optionEnabled: MutableState<Boolean>,
    sheetVisible: MutableState<Boolean>
) {
    // The option is reset and the sheet hidden before the function runs, so the function sees the
    // sheet already closed.
    optionEnabled.value = false
    sheetVisible.value = false
    function.invoke()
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

private fun submitLink(function: (String) -> Unit, sheetVisible: MutableState<Boolean>, link: String) {
    sheetVisible.value = false
    function.invoke(link)
}

// Uploads the picked file when one is selected, otherwise passes the title on.
private fun submitTitle(
    uploadFile: (Uri, String, Boolean) -> Unit,
    function: (String) -> Unit,
    pickedUri: MutableState<Uri?>,
    pickedName: MutableState<String?>,
    sheetVisible: MutableState<Boolean>,
    optionEnabled: MutableState<Boolean>,
    title: String
) {
    val uri = pickedUri.value
    val name = pickedName.value
    // The file is uploaded only when both the URI and the name are set; if either is null, the
    // title path runs instead and any half-set pick is left as it is.
    if (uri != null && name != null) {
        sheetVisible.value = false
        // The option flag is read here, before it is reset below, so the upload gets the user's
        // choice rather than false.
        uploadFile.invoke(uri, name, optionEnabled.value)
        // Clearing the pick after the upload means a later submit falls through to the title path
        // instead of uploading the same file again.
        pickedName.value = null
        pickedUri.value = null
        optionEnabled.value = false
    } else {
        function.invoke(title)
    }
}

private fun hideTextDialog(textDialogVisible: MutableState<Boolean>) {
    textDialogVisible.value = false
}

private fun submitText(function: (String) -> Unit, textDialogVisible: MutableState<Boolean>, text: String) {
    textDialogVisible.value = false
    function.invoke(text)
}

@Composable
private fun MinutesBadge(minutesText: String, modifier: Modifier = Modifier, scale: Float = 1.0f) {
    // Every size scales together, so at scale 1.5 the badge is 144 by 54 dp with 27 dp corners.
    // The border uses the same rounded shape as the surface, so the outline follows the corners.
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
            // The single line keeps the text inside the fixed badge height.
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
