/*
 * Shows one unit's details and its contracts, and asks for confirmation before deleting a
 * contract. The view model exposes the unit, its property name and its contract list as flows,
 * collected here in a lifecycle-aware way. The screen asks the view model to load when the unit id
 * changes and again on every resume. Each contract is drawn by ContractCard, which derives its
 * status and day count from BusinessRules. Tapping delete only stores the chosen contract; the
 * dialog at the end performs the delete.
 */
package com.alvolor.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.AlertDialog
import androidx.compose.material.FloatingActionButton
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.alvolor.business.BusinessRules
import com.alvolor.model.Contract
import com.alvolor.model.ContractStatus
import com.alvolor.ui.theme.Brand
import com.alvolor.viewmodel.UnitDetailViewModel
import java.util.UUID

@Composable
fun UnitDetailScreen(
    unitId: UUID,
    onBack: () -> Unit,
    onAddContract: () -> Unit,
    onOpenContract: (UUID) -> Unit,
    onEditContract: (UUID) -> Unit,
    viewModel: UnitDetailViewModel = viewModel(),
) {
    val unit by viewModel.unit.collectAsStateWithLifecycle()
    val propertyName by viewModel.propertyName.collectAsStateWithLifecycle()
    val contracts by viewModel.contracts.collectAsStateWithLifecycle()
    // Holds the contract waiting for delete confirmation. Null means no dialog is shown.
    // `remember` keeps the value across recompositions but not across configuration changes.
    var contractToDelete by remember { mutableStateOf<Contract?>(null) }

    // Keyed on unitId, so the load reruns only when a different unit id is passed in.
    LaunchedEffect(unitId) { viewModel.load(unitId) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Reload the unit whenever the screen is resumed
    DisposableEffect(lifecycleOwner) {
        // The observer captures the unitId of the composition that created it, and triggers a
        // reload on each ON_RESUME event.
        val obs = LifecycleEventObserver { _, ev ->
            if (ev == Lifecycle.Event.ON_RESUME) viewModel.load(unitId)
        }
        lifecycleOwner.lifecycle.addObserver(obs)
        // Removing the observer on dispose stops it from outliving the screen and triggering loads
        // after the screen leaves composition.
        onDispose { lifecycleOwner.lifecycle.removeObserver(obs) }
    }

    AppScaffold(
        title = unit?.unitName ?: "الوحدة",
        onBack = onBack,
        floatingActionButton = { FloatingActionButton(onClick = onAddContract, backgroundColor = Brand, contentColor = Color.White) { Icon(Icons.Filled.Add, null) } }
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            // Copying the delegated state into a local lets the null check smart-cast it. The unit
            // rows are simply omitted until the unit has loaded.
            val u = unit
            if (u != null) {
                item { SectionHeader("اسم الوحدة", u.unitName) }
                item { SectionHeader("العقار", propertyName) }
                u.notes?.let { item { SectionHeader("ملاحظات", it) } }
            }
            item { SectionHeader("العقود", "عقود الوحدة") }
            // The contracts header is always shown. This placeholder appears only while the list
            // is empty.
            if (contracts.isEmpty()) item {
                Text("لا توجد عقود")
            }
            // Keying items by contract id keeps item identity stable when a contract is removed.
            // LazyColumn throws if two contracts share an id.
            items(contracts, key = { it.id }) { c ->
                ContractCard(
                    contract = c,
                    onOpen = { onOpenContract(c.id) },
                    onEdit = { onEditContract(c.id) },
                    onDelete = { contractToDelete = c }
                )
            }
        }
    }

    // A local copy again allows the smart cast. The dialog is shown whenever a contract is
    // pending.
    val delTarget = contractToDelete
    if (delTarget != null) {
        // Dismissing the dialog or pressing cancel clears the pending contract without deleting.
        // Confirm calls deleteContract first and then clears the pending contract.
        AlertDialog(
            onDismissRequest = { contractToDelete = null },
            title = { Text("تأكيد الحذف") },
            text = { Text("حذف عقد المستأجر «${delTarget.tenantName}»؟") },
            confirmButton = { TextButton(onClick = { viewModel.deleteContract(delTarget); contractToDelete = null }) { Text("تأكيد") } },
            dismissButton = { TextButton(onClick = { contractToDelete = null }) { Text("إلغاء") } }
        )
    }
}

@Composable
private fun ContractCard(
    contract: Contract,
    onOpen: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    // Status and day count are recomputed from the contract on every recomposition rather than
    // stored.
    val status = BusinessRules.calculateContractStatus(contract)
    val daysRemaining = BusinessRules.calculateDaysRemaining(contract)
    SectionCard(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp)) {
        Column(modifier = Modifier.padding(16.dp)) {
            // Only this header row opens the contract. The edit and delete actions live in
            // RowActions below.
            Row(modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen), verticalAlignment = Alignment.CenterVertically) {
                Text(text = contract.tenantName, style = MaterialTheme.typography.subtitle1, modifier = Modifier.weight(1f))
                StatusBadge(status)
            }
            Spacer(Modifier.height(4.dp))
            Text(text = "${contract.startDate} ← ${contract.endDate}", style = MaterialTheme.typography.body2, color = MaterialTheme.colors.onSurface.copy(alpha = 0.6f))
            Spacer(Modifier.height(4.dp))
            Text(text = "الإيجار: ${formatAmount(contract.rentAmount)} ر.س (${Labels.paymentFrequency(contract.paymentFrequency)}) — ${Labels.paymentMethod(contract.paymentMethod)}", style = MaterialTheme.typography.body2)
            Spacer(Modifier.height(4.dp))
            // ACTIVE with a positive count shows the days remaining, and ACTIVE with zero or less
            // shows the ends-today text. UPCOMING and every other status negate the count before
            // display, so -5 is shown as 5.
            val remainingText = when {
                status == ContractStatus.ACTIVE && daysRemaining > 0 -> "متبقي $daysRemaining يوم"
                status == ContractStatus.ACTIVE && daysRemaining <= 0 -> "ينتهي اليوم"
                status == ContractStatus.UPCOMING -> "يبدأ خلال ${-daysRemaining} يوم"
                else -> "انتهى منذ ${-daysRemaining} يوم"
            }
            Text(text = remainingText, style = MaterialTheme.typography.body2, color = MaterialTheme.colors.onSurface.copy(alpha = 0.6f))
            Spacer(Modifier.height(8.dp))
            RowActions(onEdit = onEdit, onDelete = onDelete)
        }
    }
}
