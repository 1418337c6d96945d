package ru.lansalia.app

import android.content.Context
import android.provider.OpenableColumns
import android.util.Log
import android.widget.Toast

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

fun onMicPermissionResult(
    onGranted: () -> Unit,
    context: Context,
    granted: Boolean
) {
    // On denial onGranted is never called; only a toast is shown.
    if (granted) {
        onGranted()
    } else {
        Toast.makeText(context, "Для записи нужен доступ к микрофону", Toast.LENGTH_LONG).show()
    }
}

@Suppress("UNUSED_VALUE")
fun onFilePicked(
    context: Context,
    setUri: (android.net.Uri?) -> Unit,
    setText: (String) -> Unit,
    uri: android.net.Uri?
) {
    // A null uri leaves both the stored uri and the shown text unchanged.
    if (uri != null) {
        setUri(uri)

        Log.d("FRAZO_FILE", "Selected URI = $uri")

        // The query may return null; use closes the cursor once the name is read.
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
            // getColumnIndex returns -1 when the provider lacks the column, and moveToFirst fails
            // on an empty cursor. Either case, or a null name value, falls through to the path
            // segment.
            if (index >= 0 && c.moveToFirst()) c.getString(index) else null
        } ?: uri.lastPathSegment ?: "Выбранный файл"

        var selectedFileName = displayName
        setText(selectedFileName)

        Log.d("FRAZO_FILE", "Selected NAME = $selectedFileName")

        Log.d("FRAZO_FILE", "Selected NAME = $selectedFileName")
    }
}
