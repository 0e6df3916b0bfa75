/*
 * Builds one expense row for a lazy list. It takes the expense at the given index and looks for
 * its invoice among the documents. It then hands ExpenseRow edit, delete and invoice actions bound
 * to that expense.
 */
package com.alvolor.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.alvolor.model.Document
import com.alvolor.model.Expense

class ExpensesTabItemContent(
    private val items: List<Expense>,
    private val documents: List<Document>,
    private val onEdit: (Expense) -> Unit,
    private val onDelete: (Expense) -> Unit,
    private val onOpenInvoice: (Document) -> Unit,
    private val onAttachInvoice: (Expense) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException when index lies outside items.
        val expense = items[index]
        // First document linked to this expense serves as its invoice.
        val invoice = documents.firstOrNull { doc -> doc.idExpense == expense.id }
        // invoice stays null when no document matches and is passed on as is.
        ExpenseRow(
            expense = expense,
            onEdit = EditExpenseAction(onEdit, expense),
            onDelete = DeleteExpenseAction(onDelete, expense),
            invoiceContent = ExpenseInvoiceContent(invoice, onOpenInvoice, onAttachInvoice, expense),
        )
    }
}
