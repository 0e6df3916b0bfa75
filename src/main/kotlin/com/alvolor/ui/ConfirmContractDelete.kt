/*
 * Confirms a pending contract deletion: it asks the view model to delete the held item, then
 * resets the shared state to null.
 */
package com.alvolor.ui

import androidx.compose.runtime.MutableState
import com.alvolor.viewmodel.ContractListItem
import com.alvolor.viewmodel.PropertyDetailViewModel

internal class ConfirmContractDelete(
    private val viewModel: PropertyDetailViewModel,
    private val item: ContractListItem,
    private val contractToDelete: MutableState<ContractListItem?>,
) : () -> Unit {
    override fun invoke() {
        viewModel.deleteContract(item)
        contractToDelete.value = null
    }
}
