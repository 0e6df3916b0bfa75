/*
 * Callable handler that hides the payment-contract picker by setting its visibility state to
 * false.
 */
package com.alvolor.ui

import androidx.compose.runtime.MutableState

internal class HomeTabHidePaymentPicker(
    private val paymentContractPickerVisible: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        paymentContractPickerVisible.value = false
    }
}
