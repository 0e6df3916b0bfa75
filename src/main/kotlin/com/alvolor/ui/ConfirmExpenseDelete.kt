/*
 * Confirms a pending expense deletion: the view model deletes the held expense, then the shared
 * state is reset to null.
 */
package com.alvolor.ui

import androidx.compose.runtime.MutableState
import com.alvolor.model.Expense
import com.alvolor.viewmodel.PropertyDetailViewModel

internal class ConfirmExpenseDelete(
    private val viewModel: PropertyDetailViewModel,
    private val expense: Expense,
    private val expenseToDelete: MutableState<Expense?>,
) : () -> Unit {
    override fun invoke() {
        viewModel.deleteExpense(expense)
        expenseToDelete.value = null
    }
}
