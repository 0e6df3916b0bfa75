package com.alvolor.ui

import com.alvolor.model.Contract
import java.util.UUID
import kotlin.jvm.functions.Function0

private class ContractPaymentAction(
    private val onAddPayment: (UUID) -> Unit,
    private val currentContract: Contract
) : Function0<Unit> {
    /**
     * Passes the id of the contract captured at construction.
     */
    override fun invoke() {
                        onAddPayment(currentContract.id)
                    }
}
