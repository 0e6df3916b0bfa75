/*
 * Shows one contract: its status and days remaining, its terms, payments with totals, documents,
 * and buttons to edit, renew, terminate or delete it. The data comes from ContractDetailViewModel
 * flows collected only while the screen is visible, and a reload is asked for on every resume.
 * Remembered MutableState values decide which dialog is open. The small action classes receive
 * these states, call the view model and clear the state afterwards. The dialogs are composed after
 * the scaffold, so they appear above it.
 */
package com.alvolor.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.AlertDialog
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.FloatingActionButton
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.alvolor.business.BusinessRules
import com.alvolor.model.Document
import com.alvolor.model.Payment
import com.alvolor.ui.theme.Brand
import com.alvolor.ui.theme.DangerRed
import com.alvolor.viewmodel.ContractDetailViewModel
import java.time.LocalDate
import java.util.UUID

@Composable
fun ContractDetailScreen(
    contractId: UUID,
    onBack: () -> Unit,
    onEditContract: (UUID) -> Unit,
    onAddPayment: (UUID) -> Unit,
    onRenewContract: (UUID) -> Unit,
    onEditPayment: (UUID) -> Unit,
    viewModel: ContractDetailViewModel = viewModel(),
) {
    val contract by viewModel.contract.collectAsStateWithLifecycle()
    // These four are kept as State objects rather than delegated, so the section helpers can read
    // .value themselves and recompose when it changes.
    val unitName = viewModel.unitName.collectAsStateWithLifecycle()
    val propertyName = viewModel.propertyName.collectAsStateWithLifecycle()
    val payments = viewModel.payments.collectAsStateWithLifecycle()
    val documents = viewModel.documents.collectAsStateWithLifecycle()
    val error by viewModel.error.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val paymentToDelete = remember { mutableStateOf<Payment?>(null) }
    val documentToDelete = remember { mutableStateOf<Document?>(null) }
    val deleteDialog = remember { mutableStateOf(false) }
    val terminateDialog = remember { mutableStateOf(false) }
    // Holds an ISO date string that defaults to today. It is remembered for the life of the
    // screen, so reopening the terminate dialog keeps the last date picked.
    val terminateDate = remember { mutableStateOf(LocalDate.now().toString()) }
    // The system file picker returns null when the user backs out, and then nothing is uploaded.
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { viewModel.uploadDocument(it) }
    }

    // Loads on the first resume and again on each return, so edits, payments and renewals made on
    // the screens this one opens show up.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keying on the owner and contractId means that if either changes, the old observer is
    // disposed and a new one loads the new id.
    DisposableEffect(lifecycleOwner, contractId) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.load(contractId)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The effect must return a disposable. Its dispose runs when a key changes or the screen
        // leaves composition.
        ObserverDisposable(lifecycleOwner, observer)
    }

    AppScaffold(
        title = "تفاصيل العقد",
        onBack = onBack,
        floatingActionButton = {
            contract?.let { c ->
                FloatingActionButton(onClick = ContractPaymentAction(onAddPayment, c), backgroundColor = Brand, contentColor = Color.White) {
                    Icon(Icons.Filled.Add, contentDescription = "تسجيل دفعة")
                }
            }
        },
    ) { padding ->
        val c = contract ?: return@AppScaffold
        val status = BusinessRules.calculateContractStatus(c)
        val days = BusinessRules.calculateDaysRemaining(c)
        val paid = payments.value.sumOf { it.amount }
        // The outstanding amount covers the whole term, not just the periods due so far.
        val outstanding = BusinessRules.calculateOutstanding(c, payments.value)
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SectionCard(Modifier.fillMaxWidth()) {
                with(SectionCardContent(status, unitName, propertyName, days)) { Content() }
            }
            SectionCard(Modifier.fillMaxWidth()) { ContractInfoColumnContent(c, context) }
            // While the terminate dialog is open, the error is shown inside it instead, so it
            // never appears twice.
            if (!terminateDialog.value) error?.let { Text(it, color = MaterialTheme.colors.error) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                AppOutlinedButton(EditContractAction(onEditContract, c), Modifier.weight(1f)) { Text("تعديل العقد") }
                AppOutlinedButton(ContractRenewAction(onRenewContract, c), Modifier.weight(1f)) { Text("تجديد العقد") }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                AppOutlinedButton(OpenTerminateDialog(terminateDialog), Modifier.weight(1f)) { Text("إنهاء العقد") }
                AppButton(
                    OpenDeleteDialog(deleteDialog),
                    Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(backgroundColor = DangerRed, contentColor = Color.White),
                ) { Text("حذف العقد") }
            }
            SectionCard(Modifier.fillMaxWidth()) {
                // With 12 monthly periods of 1000 and 13000 paid, outstanding is -1000. That gives
                // expected 12000, overpaid 1000, and an outstanding figure shown as 0.
                PaymentsSectionContent(
                    overpaid = -outstanding,
                    expected = outstanding + paid,
                    paid = paid,
                    outstanding = outstanding.coerceAtLeast(0.0),
                    payments = payments,
                    paymentToDelete = paymentToDelete,
                    onEditPayment = onEditPayment,
                )
            }
            SectionCard(Modifier.fillMaxWidth()) {
                ContractDocumentsSectionContent(documents, filePicker, context, documentToDelete)
            }
        }
    }

    // A non-null pending payment opens its confirmation. The message names the amount and the date
    // so the user can tell which payment is meant.
    paymentToDelete.value?.let { p ->
        ConfirmDialog(
            "حذف الدفعة", "حذف دفعة ${formatAmount(p.amount)} ر.س بتاريخ ${p.date}؟",
            DeletePaymentAction(viewModel, p, paymentToDelete), CancelPaymentDeleteAction(paymentToDelete),
        )
    }
    documentToDelete.value?.let { d ->
        ConfirmDialog(
            "حذف المستند", "حذف «${d.fileName}»؟",
            DeleteDocumentAction(viewModel, d, documentToDelete), CancelDocumentDeleteAction(documentToDelete),
        )
    }
    // Deleting the contract also removes its payments and documents, as the message warns. The
    // action also receives onBack.
    if (deleteDialog.value) {
        ConfirmDialog(
            "حذف العقد", "سيُحذف العقد مع دفعاته ومستنداته. هل أنت متأكد؟",
            DeleteContractAction(viewModel, onBack, deleteDialog), CloseDeleteDialogAction(deleteDialog),
        )
    }
    if (terminateDialog.value) {
        // Tapping outside the dialog runs the same action as the cancel button.
        AlertDialog(
            onDismissRequest = DismissTerminateDialog(viewModel, terminateDialog),
            title = { Text("إنهاء العقد") },
            text = {
                Column {
                    // The date field always returns yyyy-MM-dd, so LocalDate.parse here gets text
                    // it can read.
                    AppDateField("تاريخ الإنهاء", terminateDate.value, { TerminateDateSetter(terminateDate)(LocalDate.parse(it)) })
                    error?.let { Text(it, color = MaterialTheme.colors.error) }
                }
            },
            confirmButton = { TextButton(onClick = TerminateContractAction(viewModel, terminateDate, terminateDialog)) { Text("إنهاء") } },
            dismissButton = { TextButton(onClick = DismissTerminateDialog(viewModel, terminateDialog)) { Text("إلغاء") } },
        )
    }
}
