/*
 * Sends the trimmed terminate date to the view model and closes the dialog only when termination
 * succeeds.
 */
package com.alvolor.ui

import androidx.compose.runtime.MutableState
import com.alvolor.viewmodel.ContractDetailViewModel

internal class TerminateContractAction(
    private val viewModel: ContractDetailViewModel,
    private val terminateDate: MutableState<String>,
    private val terminateDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        val ok = viewModel.terminateContract(terminateDate.value.trim())
        // On failure the dialog stays open and the error is not consumed.
        if (ok) {
            terminateDialog.value = false
            viewModel.consumeError()
        }
    }
}
