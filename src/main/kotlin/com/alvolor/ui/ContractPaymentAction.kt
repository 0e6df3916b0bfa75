/*
 * A no-argument click handler that passes the held contract's id to onAddPayment when invoked.
 */
package com.alvolor.ui

import com.alvolor.model.Contract
import java.util.UUID

internal class ContractPaymentAction(
    private val onAddPayment: (UUID) -> Unit,
    private val currentContract: Contract
) : () -> Unit {
    override fun invoke() {
        onAddPayment(currentContract.id)
    }
}
