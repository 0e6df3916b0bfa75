/*
 * Shows a form for renewing the contract given by contractId. Every field reads its value from a
 * ContractRenewViewModel state flow and sends each edit back through the matching setter. When the
 * screen opens, it asks the view model to load that contract, and the source contract's tenant
 * name fills the caption. The button calls save. When the saved flow turns true, a second effect
 * calls onDone, which is also the back action.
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
import androidx.compose.material.ButtonDefaults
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
import com.alvolor.model.PaymentFrequency
import com.alvolor.model.PaymentMethod
import com.alvolor.ui.theme.Brand
import com.alvolor.viewmodel.ContractRenewViewModel
import java.time.LocalDate
import java.util.UUID

@Composable
fun ContractRenewScreen(
    contractId: UUID,
    onDone: () -> Unit,
    viewModel: ContractRenewViewModel = viewModel(),
) {
    // Each flow is collected with collectAsStateWithLifecycle. Collection pauses while the
    // lifecycle is below STARTED, and any emission recomposes the whole screen.
    val source by viewModel.sourceContract.collectAsStateWithLifecycle()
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

    // This effect is keyed on contractId, so it loads once on first composition. It loads again
    // only if a different id is passed, and the earlier load coroutine is cancelled. Plain
    // recomposition never reloads.
    LaunchedEffect(contractId) { viewModel.loadForRenew(contractId) }
    // This effect is keyed on saved, so it runs again only when that value changes. A false value
    // does nothing. If saved is already true on first composition, onDone fires at once.
    LaunchedEffect(saved) { if (saved) onDone() }

    AppScaffold(title = "تجديد العقد", onBack = onDone) {
        // The scaffold padding is applied before verticalScroll, so content stays clear of the
        // scaffold's bars. The 16dp padding comes after it, so it scrolls along with the fields.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(it)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            // The source contract is null until loading finishes, so until then the caption shows
            // an empty name.
            Text(
                "تجديد عقد «${source?.tenantName ?: ""}»",
                color = MaterialTheme.colors.onSurface.copy(alpha = .6f),
                style = MaterialTheme.typography.body2,
            )
            Spacer(Modifier.height(12.dp))
            // The text fields hold raw strings, and the keyboard types below only hint at a
            // keyboard layout. Digits are not enforced, so rentAmount and the id number can still
            // hold any text when save runs.
            OutlinedTextField(value = tenantName, onValueChange = viewModel::setTenantName, label = { Text("اسم المستأجر") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(value = tenantPhone, onValueChange = viewModel::setTenantPhone, label = { Text("هاتف المستأجر") }, singleLine = true, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(value = tenantIdNumber, onValueChange = viewModel::setTenantIdNumber, label = { Text("رقم الهوية الوطنية") }, singleLine = true, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(value = ejarNumber, onValueChange = viewModel::setEjarNumber, label = { Text("رقم منصة إيجار") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(value = rentAmount, onValueChange = viewModel::setRentAmount, label = { Text("مبلغ الإيجار") }, singleLine = true, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
            Spacer(Modifier.height(8.dp))

            // The options come from values(), so the dropdown lists them in enum declaration
            // order.
            EnumDropdown(
                label = "طريقة الدفع",
                selected = paymentMethod,
                options = PaymentMethod.values().toList(),
                optionLabel = Labels::paymentMethod,
                onSelect = viewModel::setPaymentMethod,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(8.dp))
            EnumDropdown(
                label = "دورية الدفع",
                selected = paymentFrequency,
                options = PaymentFrequency.values().toList(),
                optionLabel = Labels::paymentFrequency,
                onSelect = viewModel::setPaymentFrequency,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(8.dp))

            // The start date is held as an ISO string. The end field parses it with
            // LocalDate.parse: a yyyy-MM-dd value becomes minDate. A blank or differently
            // formatted value throws, runCatching turns that into null, and the end picker is left
            // without a lower bound.
            AppDateField(label = "تاريخ البداية", isoDate = startDate, onDateSelected = viewModel::setStartDate)
            Spacer(Modifier.height(8.dp))
            // The end date picker is bounded by the start date when it parses
            AppDateField(
                label = "تاريخ النهاية",
                isoDate = endDate,
                onDateSelected = viewModel::setEndDate,
                minDate = runCatching { LocalDate.parse(startDate) }.getOrNull(),
            )
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(value = notes, onValueChange = viewModel::setNotes, label = { Text("ملاحظات") }, modifier = Modifier.fillMaxWidth())

            // When error is null, both the spacer and the message are skipped, so no blank gap
            // appears above the button.
            error?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = MaterialTheme.colors.error)
            }
            Spacer(Modifier.height(24.dp))

            // The click does not wait for save to finish. Leaving the screen happens only through
            // the saved effect, and a failure shows up through the error flow.
            AppButton(
                onClick = { viewModel.save() },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(backgroundColor = Brand),
            ) { Text("حفظ العقد الجديد") }
        }
    }
}
