/*
 * When invoked, opens the delete dialog by setting its shared flag to true.
 */
package com.alvolor.ui

import androidx.compose.runtime.MutableState

internal class OpenDeleteDialog(
    private val deleteDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { deleteDialog.value = true }
}
