/*
 * Wraps a click handler as a no-argument callback that passes its row's contract id.
 */
package com.alvolor.ui

import com.alvolor.viewmodel.ContractWithNames
import java.util.UUID

private class ContractClickAction(
    private val onContractClick: (UUID) -> Unit,
    private val item: ContractWithNames
) : () -> Unit {
    override fun invoke() {
        onContractClick(item.contract.id)
    }
}
