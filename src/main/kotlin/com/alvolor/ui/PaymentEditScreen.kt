/*
 * Renders a form for recording a new payment against a contract or editing an existing one. The
 * fields mirror the view model's state flows and send each edit back through its setters. An
 * effect loads either the existing payment or a blank one for the contract, and a second effect
 * calls onDone once the view model reports the save finished. The save button takes the contract
 * id from the argument, or from the view model when that argument is null.
 */
package com.alvolor.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.alvolor.ui.theme.Brand
import com.alvolor.ui.theme.DangerRed
import com.alvolor.ui.theme.SuccessGreen
import com.alvolor.viewmodel.PaymentEditViewModel
import java.util.UUID

@Composable
fun PaymentEditScreen(contractId: UUID?, paymentId: UUID?, onDone: () -> Unit, viewModel: PaymentEditViewModel = viewModel()) {
    val amount by viewModel.amount.collectAsStateWithLifecycle()
    val outstanding by viewModel.outstanding.collectAsStateWithLifecycle()
    val date by viewModel.date.collectAsStateWithLifecycle()
    val notes by viewModel.notes.collectAsStateWithLifecycle()
    val error by viewModel.error.collectAsStateWithLifecycle()
    val saved by viewModel.saved.collectAsStateWithLifecycle()

    // Keyed on both ids, so it reruns if either changes. A payment id means edit mode and takes
    // precedence over the contract id, and when both are null nothing is loaded.
    LaunchedEffect(contractId, paymentId) {
        if (paymentId != null) viewModel.loadForEdit(paymentId)
        else contractId?.let { viewModel.loadForNew(it) }
    }
    // This reruns on every change of saved, but only a true value leaves the screen, so onDone
    // fires once per switch to saved.
    LaunchedEffect(saved) { if (saved) onDone() }

    val title = if (paymentId != null) "تعديل الدفعة" else "تسجيل دفعة"
    AppScaffold(title = title, onBack = onDone) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
            // The balance line stays hidden until the view model supplies a value. A positive
            // remainder shows in red, and zero or a negative value shows the settled message in
            // green.
            outstanding?.let { rem ->
                Text(if (rem > 0) "المتبقي على العقد: ${formatAmount(rem)} ر.س" else "لا يوجد رصيد متبقٍ على العقد",
                    color = if (rem > 0) DangerRed else SuccessGreen, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(8.dp))
            }
            // Each keystroke goes to setAmount. The decimal keyboard is only a hint to the input
            // method and does not limit what can be typed.
            OutlinedTextField(amount, viewModel::setAmount, label = { Text("المبلغ") },
                modifier = Modifier.fillMaxWidth(), singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
            Spacer(Modifier.height(8.dp))
            AppDateField("التاريخ", date, viewModel::setDate)
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(notes, viewModel::setNotes, label = { Text("ملاحظات") },
                modifier = Modifier.fillMaxWidth())
            // The spacer sits inside the let, so no gap appears when there is no error.
            error?.let { Spacer(Modifier.height(8.dp)); Text(it, color = MaterialTheme.colors.error) }
            Spacer(Modifier.height(24.dp))
            // When editing, contractId may be null, so the contract id loaded by the view model is
            // used instead. If both are null, the click does nothing.
            AppButton(onClick = { (contractId ?: viewModel.contractId.value)?.let { viewModel.save(it, paymentId) } },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(backgroundColor = Brand)) {
                Text(if (paymentId != null) "حفظ التعديلات" else "حفظ الدفعة")
            }
        }
    }
}
