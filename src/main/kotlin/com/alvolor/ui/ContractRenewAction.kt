package com.alvolor.ui

import com.alvolor.model.Contract
import java.util.UUID
import kotlin.jvm.functions.Function0

private class ContractRenewAction(
    private val onRenewContract: (UUID) -> Unit,
    private val currentContract: Contract
) : Function0<Unit> {
    /**
     * Sends the id of the contract captured at construction to onRenewContract.
     */
    override fun invoke() {
                            onRenewContract(currentContract.id)
                        }
}
