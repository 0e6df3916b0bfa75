/*
 * Click handler for choosing a contract in the payment picker: it closes the picker first, then
 * passes that contract's id to the record-payment callback.
 */
package com.alvolor.ui

import androidx.compose.runtime.MutableState
import com.alvolor.viewmodel.ContractWithNames
import java.util.UUID

internal class HomeTabRecordPaymentAction(
    private val onRecordPayment: (UUID) -> Unit,
    private val item: ContractWithNames,
    private val paymentContractPickerVisible: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        paymentContractPickerVisible.value = false
        onRecordPayment(item.contract.id)
    }
}
