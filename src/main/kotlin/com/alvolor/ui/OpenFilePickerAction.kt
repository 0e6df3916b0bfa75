/*
 * Wraps a file-picker launcher so that it can serve as a no-argument click handler.
 */
package com.alvolor.ui

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher

internal class OpenFilePickerAction(
    private val filePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
) : () -> Unit {
    override fun invoke() = filePicker.launch(arrayOf("*/*"))
}
