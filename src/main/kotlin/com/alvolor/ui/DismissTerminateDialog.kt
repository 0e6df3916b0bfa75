/*
 * Closes the terminate dialog by clearing its shared flag, then clears the view model's error
 * through consumeError.
 */
package com.alvolor.ui

import androidx.compose.runtime.MutableState
import com.alvolor.viewmodel.ContractDetailViewModel

internal class DismissTerminateDialog(
    private val viewModel: ContractDetailViewModel,
    private val terminateDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        terminateDialog.value = false
        viewModel.consumeError()
    }
}
