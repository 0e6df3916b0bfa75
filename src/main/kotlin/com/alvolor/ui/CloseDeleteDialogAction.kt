/*
 * When invoked, sets the shared deleteDialog state to false, closing that dialog.
 */
package com.alvolor.ui

import androidx.compose.runtime.MutableState

internal class CloseDeleteDialogAction(
    private val deleteDialog: MutableState<Boolean>
): () -> Unit {
    override fun invoke() {
        deleteDialog.value = false
    }
}
