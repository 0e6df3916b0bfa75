/*
 * Confirms contract deletion: asks the view model to delete, then clears the dialog flag.
 */
package com.alvolor.ui

import androidx.compose.runtime.MutableState
import com.alvolor.viewmodel.ContractDetailViewModel

internal class DeleteContractAction(
    private val viewModel: ContractDetailViewModel,
    private val onBack: () -> Unit,
    private val deleteDialog: MutableState<Boolean>
): () -> Unit {
    override fun invoke() {
        viewModel.deleteContract()
        deleteDialog.value = false
        // Navigating back runs last, after the flag reset.
        onBack()
    }
}
