/*
 * Lays out one expense for expense lists: the category label with the formatted amount, the date,
 * the notes when present, a slot the caller fills with invoice content, and edit and delete
 * actions at the end. The two action classes each bind one Expense to a callback that takes it,
 * which gives the no-argument lambdas ExpenseRow expects. ExpenseInvoiceContent builds the invoice
 * slot, choosing between opening an attached invoice and attaching a new one.
 */
package com.alvolor.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alvolor.model.Document
import com.alvolor.model.Expense
import com.alvolor.ui.theme.TextPrimary
import com.alvolor.ui.theme.TextSecondary

/** One expense with its invoice slot and the edit/delete buttons. */
@Composable
fun ExpenseRow(expense: Expense, onEdit: () -> Unit, onDelete: () -> Unit, invoiceContent: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the texts whatever width RowActions leaves, so the actions stay at the
        // row's end however long the texts get.
        Column(Modifier.weight(1f)) {
            Text(
                "${Labels.expenseCategory(expense.category)} — ${formatAmount(expense.amount)} ر.س",
                color = TextPrimary,
                fontWeight = FontWeight.SemiBold,
            )
            Text(expense.date, color = TextSecondary, fontSize = 12.sp)
            // Notes that are null, empty or only whitespace add no line at all, rather than an
            // empty one.
            expense.notes?.takeIf { it.isNotBlank() }?.let { Text(it, color = TextSecondary, fontSize = 12.sp) }
            invoiceContent()
        }
        RowActions(onEdit = onEdit, onDelete = onDelete)
    }
}

/**
 * Example: EditExpenseAction(onEdit, e)() calls onEdit(e), so one (Expense) -> Unit handler can
 * serve every row; DeleteExpenseAction works the same way for deletion.
 */
class EditExpenseAction(private val onEdit: (Expense) -> Unit, private val expense: Expense) : () -> Unit {
    override fun invoke() = onEdit(expense)
}

class DeleteExpenseAction(private val onDelete: (Expense) -> Unit, private val expense: Expense) : () -> Unit {
    override fun invoke() = onDelete(expense)
}

/** Opens the expense's invoice when it has one, else offers to attach one. */
fun ExpenseInvoiceContent(
    invoice: Document?,
    onOpenInvoice: (Document) -> Unit,
    onAttachInvoice: (Expense) -> Unit,
    expense: Expense,
): @Composable () -> Unit = {
    if (invoice != null) TextButton(onClick = { onOpenInvoice(invoice) }) { Text("عرض الفاتورة") }
    else TextButton(onClick = { onAttachInvoice(expense) }) { Text("إرفاق فاتورة") }
}
