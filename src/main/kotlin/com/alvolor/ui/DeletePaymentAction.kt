/*
 * Deletes the captured payment through the view model, then resets the shared selected-payment
 * state to null so no payment stays marked.
 */
package com.alvolor.ui

import androidx.compose.runtime.MutableState
import com.alvolor.model.Payment
import com.alvolor.viewmodel.ContractDetailViewModel

internal class DeletePaymentAction(
    private val viewModel: ContractDetailViewModel,
    private val payment: Payment,
    private val paymentToDelete: MutableState<Payment?>
): () -> Unit {
    override fun invoke() {
        viewModel.deletePayment(payment)
        paymentToDelete.value = null
    }
}
