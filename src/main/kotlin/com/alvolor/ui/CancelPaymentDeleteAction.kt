/*
 * Cancels a pending payment deletion by resetting the shared selected-payment state to null.
 */
package com.alvolor.ui

import androidx.compose.runtime.MutableState
import com.alvolor.model.Payment

internal class CancelPaymentDeleteAction(
    private val paymentToDelete: MutableState<Payment?>
): () -> Unit {
    override fun invoke() {
        paymentToDelete.value = null
    }
}
