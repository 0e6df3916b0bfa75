/*
 * Shows one property with a summary card, edit and delete buttons, any error message, and a list
 * with three tabs: units with their contracts, expenses, and documents. PropertyDetailViewModel
 * supplies everything through flows and is loaded with propertyId on each resume. Row deletions go
 * through nullable holders: a row's delete callback stores its item, a confirmation dialog is
 * drawn while that holder is non-null, and the dialog's handlers are given the holder. One file
 * picker serves two tabs, and attachTo records which use applies: on the expenses tab the chosen
 * file becomes an expense's invoice, and on the documents tab it is attached to the property.
 */
package com.alvolor.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.TabRow
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DateRange
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.alvolor.business.BusinessRules
import com.alvolor.model.ContractStatus
import com.alvolor.model.Document
import com.alvolor.model.Expense
import com.alvolor.model.PropertyUnit
import com.alvolor.ui.theme.Brand
import com.alvolor.ui.theme.CardSurface
import com.alvolor.ui.theme.DangerRed
import com.alvolor.ui.theme.SuccessGreen
import com.alvolor.ui.theme.TextPrimary
import com.alvolor.ui.theme.TextSecondary
import com.alvolor.ui.theme.WarningOrange
import com.alvolor.viewmodel.ContractListItem
import com.alvolor.viewmodel.PropertyDetailViewModel
import java.util.UUID

@Composable
fun PropertyDetailScreen(
    propertyId: UUID,
    onBack: () -> Unit,
    onEdit: () -> Unit,
    onAddUnit: () -> Unit,
    onAddExpense: () -> Unit,
    onAddContract: (UUID) -> Unit,
    onContractClick: (UUID) -> Unit,
    onEditContract: (UUID) -> Unit,
    onEditExpense: (UUID) -> Unit,
    onEditUnit: (UUID) -> Unit,
    onUnitClick: (UUID) -> Unit,
    viewModel: PropertyDetailViewModel = viewModel(),
) {
    val property by viewModel.property.collectAsStateWithLifecycle()
    val units by viewModel.units.collectAsStateWithLifecycle()
    val contracts by viewModel.contracts.collectAsStateWithLifecycle()
    val expenses by viewModel.expenses.collectAsStateWithLifecycle()
    val stats by viewModel.stats.collectAsStateWithLifecycle()
    val annualIncome by viewModel.annualIncome.collectAsStateWithLifecycle()
    val totalExpenses by viewModel.totalExpenses.collectAsStateWithLifecycle()
    val documents by viewModel.documents.collectAsStateWithLifecycle()
    val error by viewModel.error.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // rememberSaveable keeps the chosen tab when the activity is recreated. The holders below use
    // plain remember, so pending deletions and the attach target reset at that point.
    val selectedTab = rememberSaveable { mutableIntStateOf(0) }
    val unitToDelete = remember { mutableStateOf<PropertyUnit?>(null) }
    val contractToDelete = remember { mutableStateOf<ContractListItem?>(null) }
    val expenseToDelete = remember { mutableStateOf<Expense?>(null) }
    val documentToDelete = remember { mutableStateOf<Document?>(null) }
    val deleteDialog = remember { mutableStateOf(false) }
    // The expense a picked file is the invoice of; null for the documents tab.
    val attachTo = remember { mutableStateOf<UUID?>(null) }
    // OpenDocument gives null when the user cancels, and then nothing is uploaded. attachTo is
    // read when the result arrives, so each place that launches the picker sets it first.
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { viewModel.uploadDocument(it, attachTo.value) }
    }

    // Loads on the first resume and again on each return from the screens this one opens.
    val lifecycleOwner = LocalLifecycleOwner.current
    // The effect is also keyed on propertyId, so switching to another property registers the
    // observer again. The ON_RESUME replayed on registration performs the first load.
    DisposableEffect(lifecycleOwner, propertyId) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.load(propertyId)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        OnDisposeObserverEffect(lifecycleOwner, observer)
    }

    // Until the property loads, the title falls back to a fixed label.
    AppScaffold(title = property?.name ?: "العقار", onBack = onBack) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                SectionCard(Modifier.fillMaxWidth()) {
                    Row(Modifier.fillMaxWidth().padding(16.dp)) {
                        // The unit counts come precomputed in stats; this card never masks
                        // amounts.
                        StatItem("الوحدات", "${stats.totalUnits}", TextPrimary, Modifier.weight(1f))
                        StatItem("مؤجرة", "${stats.occupiedUnits}", SuccessGreen, Modifier.weight(1f))
                        StatItem("شاغرة", "${stats.vacantUnits}", WarningOrange, Modifier.weight(1f))
                    }
                    Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 16.dp)) {
                        StatItem("الدخل السنوي", "${formatAmount(annualIncome)} ر.س", SuccessGreen, Modifier.weight(1f))
                        StatItem("المصروفات", "${formatAmount(totalExpenses)} ر.س", DangerRed, Modifier.weight(1f))
                    }
                }
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    AppOutlinedButton(onEdit, Modifier.weight(1f)) { Text("تعديل العقار") }
                    // This button only raises the dialog; nothing is removed until the deletion is
                    // confirmed.
                    AppButton(
                        { deleteDialog.value = true },
                        Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(backgroundColor = DangerRed, contentColor = Color.White),
                    ) { Text("حذف العقار") }
                }
            }
            // The error row exists only while the error flow holds a message.
            error?.let { item { Text(it, color = MaterialTheme.colors.error) } }
            item {
                // Tab indexes: 0 is units and contracts, 1 is expenses, and the when below treats
                // every other index as documents.
                TabRow(selectedTabIndex = selectedTab.intValue, backgroundColor = CardSurface, contentColor = Brand) {
                    PropertyTabs(selectedTab)()
                }
            }
            when (selectedTab.intValue) {
                0 -> {
                    // Tab 0 lists the units and then all of the property's contracts in the same
                    // list, each section under its own header or label.
                    listHeader("الوحدات (${units.size})", "إضافة وحدة", onAddUnit)
                    if (units.isEmpty()) item { EmptyState(Icons.Outlined.Home, "لا توجد وحدات", "أضف أول وحدة لهذا العقار") }
                    items(units, key = { it.id }) { u ->
                        val tenant = contracts.firstOrNull {
                            it.contract.idUnit == u.id && BusinessRules.calculateContractStatus(it.contract) == ContractStatus.ACTIVE
                        }?.contract?.tenantName
                        // The extra slot adds a new-contract button that passes this unit's id to
                        // onAddContract.
                        ItemRow(u.unitName, tenant ?: "شاغرة", { onUnitClick(u.id) }, { onEditUnit(u.id) }, { unitToDelete.value = u }) {
                            TextButton(onClick = { onAddContract(u.id) }) { Text("عقد جديد") }
                        }
                    }
                    item { Text("العقود (${contracts.size})", color = TextPrimary, fontWeight = FontWeight.SemiBold) }
                    if (contracts.isEmpty()) item { EmptyState(Icons.Outlined.DateRange, "لا توجد عقود", "أضف عقداً لإحدى الوحدات") }
                    items(contracts, key = { it.contract.id }) { item ->
                        val c = item.contract
                        // The subtitle joins the unit name with the contract's start and end
                        // dates.
                        ItemRow(c.tenantName, "${item.unitName} — ${c.startDate} ← ${c.endDate}", { onContractClick(c.id) },
                            { onEditContract(c.id) }, { contractToDelete.value = item }) {
                            // The badge shows the status computed from the contract, not a stored
                            // field.
                            StatusBadge(BusinessRules.calculateContractStatus(c))
                        }
                    }
                }
                1 -> {
                    listHeader("المصروفات (${expenses.size})", "إضافة مصروف", onAddExpense)
                    if (expenses.isEmpty()) item { EmptyState(Icons.Outlined.ShoppingCart, "لا توجد مصروفات", "سجّل أول مصروف لهذا العقار") }
                    // Built once per list build. The attach callback sets attachTo to the
                    // expense's id before launching the picker, so the uploaded file is tied to
                    // that expense.
                    val expenseItem = ExpensesTabItemContent(
                        expenses, documents, { onEditExpense(it.id) }, { expenseToDelete.value = it }, OpenDocumentHandler(context),
                    ) { attachTo.value = it.id; OpenFilePickerAction(filePicker)() }
                    // Items are indexed so that expenseItem can be called with an index. The key
                    // is still the expense id, so rows keep their identity when the expenses
                    // change.
                    items(expenses.size, key = { expenses[it].id }, contentType = ExpensesTabItemContentType({ null }, expenses)) { index ->
                        val scope = this
                        SectionCard(Modifier.fillMaxWidth()) {
                            Column(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) { expenseItem(scope, index) }
                        }
                    }
                }
                else -> {
                    // Clearing attachTo first makes the upload belong to the property rather than
                    // to an expense left over from the expenses tab.
                    listHeader("المستندات (${documents.size})", "إرفاق مستند") { attachTo.value = null; OpenFilePickerAction(filePicker)() }
                    if (documents.isEmpty()) item { EmptyState(Icons.Outlined.Info, "لا توجد مستندات", "أرفق عقوداً أو فواتير لهذا العقار") }
                    items(documents, key = { it.id }) { d ->
                        ItemRow(d.fileName, d.createdAt.take(10), null, null, { documentToDelete.value = d }) {
                            TextButton(onClick = { OpenDocumentHandler(context)(d) }) { Text("فتح") }
                        }
                    }
                }
            }
        }
    }

    // The dialogs are composed after AppScaffold, so they draw over the list; each one appears
    // while its holder is non-null.
    unitToDelete.value?.let { u ->
        ConfirmDialog("حذف الوحدة", "ستُحذف «${u.unitName}» مع عقودها ودفعاتها. هل أنت متأكد؟",
            ConfirmUnitDelete(viewModel, u, unitToDelete), DismissUnitDelete(unitToDelete))
    }
    contractToDelete.value?.let { item ->
        ConfirmDialog("حذف العقد", "حذف عقد المستأجر «${item.contract.tenantName}»؟",
            ConfirmContractDelete(viewModel, item, contractToDelete), DismissContractDelete(contractToDelete))
    }
    expenseToDelete.value?.let { e ->
        ConfirmDialog("حذف المصروف", "حذف مصروف ${formatAmount(e.amount)} ر.س بتاريخ ${e.date}؟",
            ConfirmExpenseDelete(viewModel, e, expenseToDelete), DismissExpenseDelete(expenseToDelete))
    }
    documentToDelete.value?.let { d ->
        ConfirmDialog("حذف المستند", "حذف «${d.fileName}»؟",
            ConfirmDocumentDelete(viewModel, d, documentToDelete), DismissDocumentDelete(documentToDelete))
    }
    // Confirming deletes the property, closes the dialog and leaves the screen at once, without
    // waiting for the deletion to finish.
    if (deleteDialog.value) {
        ConfirmDialog(
            "حذف العقار", "سيُحذف «${property?.name.orEmpty()}» مع وحداته وعقوده ومصروفاته ومستنداته. هل أنت متأكد؟",
            { viewModel.deleteProperty(); deleteDialog.value = false; onBack() }, { deleteDialog.value = false },
        )
    }
}

/**
 * Adds one list item: the title takes the remaining width, and a text button at the end runs
 * onAction.
 */
private fun LazyListScope.listHeader(title: String, action: String, onAction: () -> Unit) = item {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = TextPrimary, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        TextButton(onClick = onAction) { Text(action) }
    }
}

/** A card with a title and subtitle; a tap on the texts opens it, the end holds extra and the actions. */
@Composable
private fun ItemRow(
    title: String,
    subtitle: String,
    onOpen: (() -> Unit)?,
    onEdit: (() -> Unit)?,
    onDelete: () -> Unit,
    extra: @Composable () -> Unit = {},
) {
    SectionCard(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Only the text column is clickable, and only when onOpen is given, so taps on extra
            // or on the actions never open the row.
            Column(Modifier.weight(1f).then(if (onOpen != null) Modifier.clickable(onClick = onOpen) else Modifier)) {
                Text(title, color = TextPrimary, fontWeight = FontWeight.SemiBold)
                Text(subtitle, color = TextSecondary, fontSize = 12.sp)
            }
            // extra sits between the texts and the actions.
            extra()
            // With no onEdit, the row shows only a delete text button instead of RowActions.
            if (onEdit != null) RowActions(onEdit = onEdit, onDelete = onDelete)
            else TextButton(onClick = onDelete) { Text("حذف", color = DangerRed) }
        }
    }
}
