/*
 * Cancels a pending expense deletion by resetting the shared state to null; nothing is deleted.
 */
package com.alvolor.ui

import androidx.compose.runtime.MutableState
import com.alvolor.model.Expense

internal class DismissExpenseDelete(
    private val expenseToDelete: MutableState<Expense?>,
) : () -> Unit {
    override fun invoke() {
        expenseToDelete.value = null
    }
}
