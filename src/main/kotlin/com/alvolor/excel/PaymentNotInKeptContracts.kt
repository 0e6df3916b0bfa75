package com.alvolor.excel

import com.alvolor.model.Payment
import java.util.UUID

/**
 * Predicate: true for payments whose contract is not in keptContractIds.
 */
internal class PaymentNotInKeptContracts(private val keptContractIds: Set<UUID>) : (Payment) -> Boolean {
    /**
     * An empty keptContractIds makes this true for every payment.
     */
    override fun invoke(payment: Payment): Boolean =
        !keptContractIds.contains(payment.idContract)
}
