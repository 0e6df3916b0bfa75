/*
 * Opens the folder picker through a held activity-result launcher when invoked.
 */
package com.alvolor.ui

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher

internal class OpenFolderPicker(
    private val folderPickerLauncher: ManagedActivityResultLauncher<Uri?, Uri?>
) : () -> Unit {
    override fun invoke() {
        folderPickerLauncher.launch(null)
    }
}
