/*
 * A no-argument click handler that passes the held contract's id to onRenewContract when invoked.
 */
package com.alvolor.ui

import com.alvolor.model.Contract
import java.util.UUID

internal class ContractRenewAction(
    private val onRenewContract: (UUID) -> Unit,
    private val currentContract: Contract
) : () -> Unit {
    override fun invoke() {
        onRenewContract(currentContract.id)
    }
}
