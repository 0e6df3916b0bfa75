/*
 * Marks a payment for deletion by writing it into shared Compose state when invoked as a click
 * callback.
 */
package com.alvolor.ui

import androidx.compose.runtime.MutableState
import com.alvolor.model.Payment

internal class PaymentDeleteRequest(
    private val payment: Payment,
    private val paymentToDelete: MutableState<Payment?>,
) : () -> Unit {
    override fun invoke() {
        paymentToDelete.value = payment
    }
}
