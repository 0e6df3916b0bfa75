/*
 * Binds an expense form to ExpenseEditViewModel: each field reads a view-model flow and writes
 * back through its setter, so the view model holds all form state. When an expense id is given,
 * its data is loaded once, and the title and button text switch to edit wording. When the view
 * model's saved flag turns true, onDone runs and the screen is closed.
 */
package com.alvolor.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.alvolor.model.ExpenseCategory
import com.alvolor.viewmodel.ExpenseEditViewModel
import java.util.UUID

@Composable
fun ExpenseEditScreen(
    propertyId: UUID?,
    expenseId: UUID?,
    onDone: () -> Unit,
    viewModel: ExpenseEditViewModel = viewModel()
) {
    // Collecting with lifecycle awareness stops updates while the screen is not at least started,
    // and each value change recomposes the form.
    val date by viewModel.date.collectAsStateWithLifecycle()
    val amount by viewModel.amount.collectAsStateWithLifecycle()
    val category by viewModel.category.collectAsStateWithLifecycle()
    val notes by viewModel.notes.collectAsStateWithLifecycle()
    val error by viewModel.error.collectAsStateWithLifecycle()
    val saved by viewModel.saved.collectAsStateWithLifecycle()

    // Keyed on expenseId, so loading reruns only when the id changes; a null id leaves the form as
    // the view model starts it.
    LaunchedEffect(expenseId) { expenseId?.let { viewModel.loadForEdit(it) } }
    // The effect restarts on each change of saved, but it calls onDone only when saved is true.
    LaunchedEffect(saved) { if (saved) onDone() }

    // Back calls the same onDone as a finished save, so nothing is saved on leaving.
    AppScaffold(title = if (expenseId != null) "تعديل المصروف" else "مصروف جديد", onBack = onDone) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
            AppDateField(label = "التاريخ", isoDate = date, onDateSelected = viewModel::setDate)
            Spacer(Modifier.height(8.dp))
            // The amount stays as raw text; the decimal keyboard is only a hint and does not stop
            // other characters.
            OutlinedTextField(
                value = amount,
                onValueChange = viewModel::setAmount,
                label = { Text("المبلغ (ر.س)") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(8.dp))
            // The options are every ExpenseCategory in declaration order.
            EnumDropdown(
                label = "التصنيف",
                selected = category,
                options = ExpenseCategory.values().toList(),
                optionLabel = Labels::expenseCategory,
                onSelect = viewModel::setCategory,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = notes,
                onValueChange = viewModel::setNotes,
                label = { Text("ملاحظات") },
                modifier = Modifier.fillMaxWidth()
            )
            if (error != null) {
                Spacer(Modifier.height(8.dp))
                // The !! is needed because a delegated property cannot be smart-cast after the
                // null check.
                Text(error!!, color = MaterialTheme.colors.error)
            }
            Spacer(Modifier.height(24.dp))
            // The propertyId argument wins over the view model's value; if both are null, the tap
            // does nothing.
            AppButton(
                {
                    (propertyId ?: viewModel.propertyId.value)?.let { viewModel.save(it, expenseId) }
                },
                modifier = Modifier.fillMaxWidth(),
                content = {
                    Text(if (expenseId != null) "حفظ التعديلات" else "حفظ المصروف")
                }
            )
        }
    }
}
