/*
 * When invoked, opens the terminate dialog by setting the shared flag that DismissTerminateDialog
 * and TerminateContractAction clear.
 */
package com.alvolor.ui

import androidx.compose.runtime.MutableState

internal class OpenTerminateDialog(
    private val terminateDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { terminateDialog.value = true }
}
