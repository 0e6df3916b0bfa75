package com.alvolor.excel

import com.alvolor.model.Payment
import java.util.UUID

/**
 * Предикат: true для платежей, чей контракт не входит в keptContractIds.
 */
internal class PaymentNotInKeptContracts(private val keptContractIds: Set<UUID>) : (Payment) -> Boolean {
    /**
     * An empty keptContractIds makes this true for every payment.
     */
    override fun invoke(payment: Payment): Boolean =
        !keptContractIds.contains(payment.idContract)
}
