/*
 * Shows a form for creating or editing a rental contract, with every field's value held in
 * ContractEditViewModel. Each field reads one of the view model's flows and writes back through
 * the matching setter, so the screen keeps no form state of its own. On entry a LaunchedEffect
 * loads either the existing contract or the target unit, and the mode is chosen by whether
 * contractId is null. Saving goes through the button, and when the view model's saved flag turns
 * true the screen leaves through onDone.
 */
package com.alvolor.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.alvolor.model.PaymentFrequency
import com.alvolor.model.PaymentMethod
import com.alvolor.viewmodel.ContractEditViewModel
import java.time.LocalDate
import java.util.UUID

/**
 * unitId is used to load and save a new contract, and contractId switches the screen into edit
 * mode. The default view model comes from viewModel(), so it is shared with anything else asking
 * for the same type from the same owner.
 */
@Composable
fun ContractEditScreen(unitId: UUID?, contractId: UUID?, onDone: () -> Unit, viewModel: ContractEditViewModel = viewModel()) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so these
    // values stop updating while the screen is in the background.
    val unit by viewModel.unit.collectAsStateWithLifecycle()
    val propertyName by viewModel.propertyName.collectAsStateWithLifecycle()
    val tenantName by viewModel.tenantName.collectAsStateWithLifecycle()
    val tenantPhone by viewModel.tenantPhone.collectAsStateWithLifecycle()
    val tenantIdNumber by viewModel.tenantIdNumber.collectAsStateWithLifecycle()
    val ejarNumber by viewModel.ejarNumber.collectAsStateWithLifecycle()
    val rentAmount by viewModel.rentAmount.collectAsStateWithLifecycle()
    val paymentMethod by viewModel.paymentMethod.collectAsStateWithLifecycle()
    val paymentFrequency by viewModel.paymentFrequency.collectAsStateWithLifecycle()
    val startDate by viewModel.startDate.collectAsStateWithLifecycle()
    val endDate by viewModel.endDate.collectAsStateWithLifecycle()
    val notes by viewModel.notes.collectAsStateWithLifecycle()
    val error by viewModel.error.collectAsStateWithLifecycle()
    val saved by viewModel.saved.collectAsStateWithLifecycle()

    // Keyed on both ids, so the load reruns whenever either id changes. contractId wins when both
    // are given, and if both are null nothing is loaded.
    LaunchedEffect(contractId, unitId) {
        if (contractId != null) viewModel.loadForEdit(contractId) else unitId?.let(viewModel::load)
    }

    // Keyed on saved, so onDone fires once each time saved changes to true, not on every
    // recomposition. onDone is also the back action, so both paths leave the screen the same way.
    LaunchedEffect(saved) { if (saved) onDone() }

    val title = if (contractId != null) "تعديل العقد" else "عقد جديد"
    AppScaffold(title = title, onBack = onDone) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Before the unit has loaded, the unit part of this line is blank and only the
            // property name and the dash appear.
            Text(
                text = "$propertyName — ${unit?.unitName ?: ""}",
                color = MaterialTheme.colors.onSurface.copy(alpha = 0.6f),
                style = MaterialTheme.typography.body2
            )
            Spacer(Modifier.height(12.dp))
            // Each text field is controlled: the value shown is whatever the view model last
            // emitted. If a setter ignores or alters its input, the field shows that result rather
            // than what was typed.
            OutlinedTextField(
                value = tenantName,
                onValueChange = viewModel::setTenantName,
                label = { Text("اسم المستأجر") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = tenantPhone,
                onValueChange = viewModel::setTenantPhone,
                label = { Text("رقم الهاتف") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
            )
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = tenantIdNumber,
                onValueChange = viewModel::setTenantIdNumber,
                label = { Text("رقم الهوية") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
            )
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = ejarNumber,
                onValueChange = viewModel::setEjarNumber,
                label = { Text("رقم إيجار") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(8.dp))
            // The rent stays a String here and is handed unchanged to setRentAmount.
            // KeyboardType.Decimal only picks the soft keyboard and does not stop other characters
            // from being pasted in.
            OutlinedTextField(
                value = rentAmount,
                onValueChange = viewModel::setRentAmount,
                label = { Text("الإيجار") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
            )
            Spacer(Modifier.height(8.dp))
            // Options appear in enum declaration order, and Labels::paymentMethod supplies the
            // text shown for each one.
            EnumDropdown(
                label = "طريقة الدفع",
                selected = paymentMethod,
                options = PaymentMethod.values().toList(),
                optionLabel = Labels::paymentMethod,
                onSelect = viewModel::setPaymentMethod,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(8.dp))
            EnumDropdown(
                label = "دورية الدفع",
                selected = paymentFrequency,
                options = PaymentFrequency.values().toList(),
                optionLabel = Labels::paymentFrequency,
                onSelect = viewModel::setPaymentFrequency,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(8.dp))
            AppDateField(
                label = "تاريخ البداية",
                isoDate = startDate,
                onDateSelected = viewModel::setStartDate
            )
            // runCatching turns an empty or non-ISO startDate into null instead of throwing during
            // composition, and a null minDate leaves the end date unbounded.
            Spacer(Modifier.height(8.dp))
            // The end date cannot be earlier than a valid start date
            AppDateField(
                label = "تاريخ النهاية",
                isoDate = endDate,
                onDateSelected = viewModel::setEndDate,
                minDate = runCatching { LocalDate.parse(startDate) }.getOrNull()
            )
            Spacer(Modifier.height(8.dp))
            // Notes has no singleLine, so it can grow to several lines.
            OutlinedTextField(
                value = notes,
                onValueChange = viewModel::setNotes,
                label = { Text("ملاحظات") },
                modifier = Modifier.fillMaxWidth()
            )
            // The spacer sits inside let, so no gap is left when there is no error.
            error?.let {
                Spacer(Modifier.height(8.dp))
                Text(text = it, color = MaterialTheme.colors.error)
            }
            Spacer(Modifier.height(24.dp))
            AppButton(
                onClick = {
                    if (contractId == null) {
                        // In create mode a null unitId makes the click do nothing, with no error
                        // shown.
                        unitId?.let { viewModel.save(it, null) }
                    } else {
                        // Edit mode takes the unit id from the loaded unit. Until the unit has
                        // loaded, the click is silently ignored.
                        unit?.let { viewModel.save(it.id, contractId) }
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text(if (contractId != null) "حفظ التعديلات" else "حفظ") }
        }
    }
}
