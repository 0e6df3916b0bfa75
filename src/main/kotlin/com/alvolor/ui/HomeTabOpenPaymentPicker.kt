/*
 * Click handler that refreshes contracts, then makes the payment contract picker visible.
 */
package com.alvolor.ui

import androidx.compose.runtime.MutableState
import com.alvolor.viewmodel.ContractsViewModel

internal class HomeTabOpenPaymentPicker(
    private val contractsViewModel: ContractsViewModel,
    private val paymentContractPickerVisible: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The refresh is requested before the picker is shown.
        contractsViewModel.refresh()
        paymentContractPickerVisible.value = true
    }
}
