/*
 * Cancels a pending contract deletion by resetting the shared state to null, without deleting
 * anything.
 */
package com.alvolor.ui

import androidx.compose.runtime.MutableState
import com.alvolor.viewmodel.ContractListItem

internal class DismissContractDelete(
    private val contractToDelete: MutableState<ContractListItem?>,
) : () -> Unit {
    override fun invoke() {
        contractToDelete.value = null
    }
}
