/*
 * Renders the home screen: a stats card, buttons to add a property, a unit or a payment, a search
 * field, an expired-contract warning and the filtered list of PropertyCard rows. State comes from
 * two view models, PropertyListViewModel and ContractsViewModel, collected with lifecycle
 * awareness. Search, amount hiding and deletion go back to the property view model, while
 * navigation and sync go out through the callback parameters. Three remembered flags decide which
 * dialog is open: delete confirmation, property picker or contract picker. Each picker clears its
 * own flag before it acts, and the contract list is refreshed again once a delete finishes.
 */
package com.alvolor.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.AlertDialog
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.OutlinedButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Scaffold
import androidx.compose.material.SnackbarHost
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Refresh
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.alvolor.model.Property
import com.alvolor.ui.theme.AppBackground
import com.alvolor.ui.theme.Brand
import com.alvolor.ui.theme.DangerRed
import com.alvolor.ui.theme.NeutralGray
import com.alvolor.ui.theme.SuccessGreen
import com.alvolor.ui.theme.TextPrimary
import com.alvolor.ui.theme.TextSecondary
import com.alvolor.ui.theme.WarningOrange
import com.alvolor.viewmodel.ContractsViewModel
import com.alvolor.viewmodel.PropertyListItem
import com.alvolor.viewmodel.PropertyListViewModel
import com.alvolor.viewmodel.SyncUiState
import java.util.UUID

/**
 * The caller owns navigation and syncing through the lambda parameters, and syncState is only
 * displayed here; the property view model can be passed in, otherwise viewModel() supplies the one
 * scoped to the current owner.
 */
@Composable
fun HomeTab(
    onAddProperty: () -> Unit,
    onPropertyClick: (Property) -> Unit,
    onAddUnitToProperty: (UUID) -> Unit,
    onRecordPayment: (UUID) -> Unit,
    onSync: () -> Unit,
    syncState: SyncUiState,
    viewModel: PropertyListViewModel = viewModel(),
) {
    // items is the full property list and filtered is the search result. Only filtered drives the
    // visible cards, so typing a query narrows the rows but not the property count, the add-unit
    // picker or the empty-list check.
    val items by viewModel.items.collectAsStateWithLifecycle()
    val filtered by viewModel.filteredItems.collectAsStateWithLifecycle()
    val query by viewModel.searchQuery.collectAsStateWithLifecycle()
    // While loading is true the whole list, including the stats card and buttons, is replaced by a
    // centered spinner.
    val loading by viewModel.isLoading.collectAsStateWithLifecycle()
    val message by viewModel.message.collectAsStateWithLifecycle()
    val expiredCount by viewModel.expiredContractCount.collectAsStateWithLifecycle()
    val annualIncome by viewModel.totalAnnualIncome.collectAsStateWithLifecycle()
    // hidden masks money amounts both in the stats card and on every property card.
    val hidden by viewModel.amountsHidden.collectAsStateWithLifecycle()
    // This is a second view model, separate from the property list. Its contracts feed the payment
    // picker, and it is refreshed wherever the property list is.
    val contractsVm: ContractsViewModel = viewModel()
    val contractItems by contractsVm.items.collectAsStateWithLifecycle()
    // A non-null toDelete means the delete confirmation is open for that row, and setting it back
    // to null closes it. The two Boolean flags below work the same way for the two picker dialogs.
    var toDelete by remember { mutableStateOf<PropertyListItem?>(null) }
    var addUnitPicker by remember { mutableStateOf(false) }
    var contractPicker by remember { mutableStateOf(false) }
    val snackbar = remember { SnackbarHostState() }
    val lifecycleOwner = LocalLifecycleOwner.current

    // Reload both lists every time the screen comes back to the foreground.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) { viewModel.refresh(); contractsVm.refresh() }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose stops a replaced or destroyed lifecycle owner from
        // still triggering refreshes; keying on lifecycleOwner registers a fresh observer when the
        // owner changes.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // showSnackbar suspends until the snackbar goes away, and only then is the message consumed.
    // If message changes while one is showing, the effect restarts and the running snackbar call
    // is cancelled.
    LaunchedEffect(message) {
        message?.let {
            snackbar.showSnackbar(it)
            viewModel.consumeMessage()
        }
    }

    // The top bar sits outside the Scaffold in a Column, so it stays fixed while the Scaffold body
    // switches between spinner and list; the snackbar host belongs to the Scaffold.
    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text("عقاراتي", fontWeight = FontWeight.Bold) },
            actions = {
                SyncStatusBadge(syncState)
                IconButton(onClick = onSync) { Icon(Icons.Outlined.Refresh, "مزامنة") }
            },
            backgroundColor = Brand,
            contentColor = Color.White,
            elevation = 0.dp,
        )

        Scaffold(
            snackbarHost = { SnackbarHost(snackbar) },
            backgroundColor = AppBackground,
        ) { padding ->
            if (loading) {
                Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(padding),
                    contentPadding = PaddingValues(16.dp),
                ) {
                    item {
                        // propertyCount is items.size, so it ignores the search. The unit,
                        // contract, income, ledger and money totals are read straight off the view
                        // model, while annualIncome and expiredCount come from collected flows.
                        HomeStatsCard(
                            propertyCount = items.size,
                            unitCount = viewModel.totalUnitCount,
                            contractCount = viewModel.totalActiveContractCount,
                            annualPropertyIncome = viewModel.totalAnnualPropertyIncome,
                            monthlyPropertyIncome = viewModel.totalMonthlyPropertyIncome,
                            annualIncome = annualIncome,
                            hidden = hidden,
                            expiredContracts = expiredCount,
                            entryCount = viewModel.totalLedgerEntryCount,
                            totalPaid = viewModel.totalMoneyReceived,
                            totalUnpaid = viewModel.totalMoneyRemaining,
                            onToggleHidden = viewModel::toggleAmountsHidden,
                        )
                    }
                    item {
                        OutlinedButton(
                            onClick = onAddProperty,
                            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                        ) { Text("+ عقار جديد") }
                    }
                    item {
                        // Each button takes weight 1f, so they split the row evenly. Add-unit is
                        // enabled only when at least one property exists, and add-payment only
                        // when the contracts view model has at least one contract.
                        Row(Modifier.fillMaxWidth()) {
                            OutlinedButton(
                                onClick = { addUnitPicker = true },
                                enabled = items.isNotEmpty(),
                                modifier = Modifier.weight(1f).padding(end = 4.dp),
                            ) { Text("+ وحدة") }
                            OutlinedButton(
                                onClick = { contractPicker = true },
                                enabled = contractItems.isNotEmpty(),
                                modifier = Modifier.weight(1f).padding(start = 4.dp),
                            ) { Text("+ دفعة") }
                        }
                    }
                    item {
                        OutlinedTextField(
                            value = query,
                            onValueChange = viewModel::setSearchQuery,
                            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                            placeholder = { Text("بحث عن عقار، مالك أو مستأجر…") },
                            singleLine = true,
                        )
                    }
                    // The warning is shown only with an empty or blank search, e.g. expiredCount 3
                    // and query "" shows it, while any typed text hides it.
                    if (expiredCount > 0 && query.isBlank()) {
                        item {
                            InfoCard(
                                title = "⚠️ $expiredCount عقد منتهي — يرجى المراجعة",
                            )
                        }
                    }
                    // The empty hint checks items, not filtered, so a search that matches nothing
                    // shows no hint, just no cards.
                    if (items.isEmpty() && query.isBlank()) {
                        item {
                            Text("لا توجد عقارات — اضغط + عقار جديد", color = TextSecondary,
                                modifier = Modifier.fillMaxWidth().padding(24.dp))
                        }
                    }
                    // Keying rows by property id lets the lazy list keep each card's state
                    // attached to its property when filtering or refreshing changes the order.
                    items(filtered, key = { it.property.id.toString() }) { row ->
                        PropertyCard(
                            item = row,
                            hidden = hidden,
                            onClick = { onPropertyClick(row.property) },
                            onDelete = { toDelete = row },
                        )
                    }
                    // Trailing space so the last card is not flush with the bottom edge.
                    item { Spacer(Modifier.height(24.dp)) }
                }
            }
        }
    }

    // The dialog closes at once, without waiting for the delete. invokeOnCompletion refreshes the
    // contracts view model when the returned job ends, whether it succeeded, failed or was
    // cancelled, since deleting a property also removes its contracts.
    toDelete?.let { item ->
        AlertDialog(
            onDismissRequest = { toDelete = null },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.deleteProperty(item).invokeOnCompletion { contractsVm.refresh() }
                    toDelete = null
                }) { Text("حذف") }
            },
            dismissButton = {
                TextButton(onClick = { toDelete = null }) { Text("إلغاء") }
            },
            title = { Text("حذف العقار") },
            text = {
                Text("هل تريد حذف «${item.property.name}»؟ سيتم حذف وحداته وعقوده ومصروفاته.")
            },
        )
    }

    // No confirm button: tapping a property name is the confirmation. The flag is cleared before
    // onAddUnitToProperty runs, so the dialog is gone when the caller navigates.
    if (addUnitPicker) {
        AlertDialog(
            onDismissRequest = { addUnitPicker = false },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { addUnitPicker = false }) { Text("إغلاق") } },
            title = { Text("إضافة وحدة — اختر العقار") },
            text = {
                Column {
                    if (items.isEmpty()) {
                        Text("لا توجد عقارات بعد — أضف عقارًا أولًا", color = TextSecondary)
                    }
                    // Lists every property from items, not the search result, so a query in the
                    // search field does not limit the choices.
                    items.forEach { row ->
                        Text(
                            row.property.name,
                            modifier = Modifier.fillMaxWidth()
                                .clickable {
                                    addUnitPicker = false
                                    onAddUnitToProperty(row.property.id)
                                }
                                .padding(vertical = 10.dp),
                            fontSize = 16.sp,
                        )
                    }
                }
            },
        )
    }

    // Same pattern as the property picker, but the rows come from the contracts view model, show
    // tenant name and unit name, and pass the contract id to onRecordPayment.
    if (contractPicker) {
        AlertDialog(
            onDismissRequest = { contractPicker = false },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { contractPicker = false }) { Text("إغلاق") } },
            title = { Text("إضافة دفعة — اختر العقد") },
            text = {
                Column {
                    if (contractItems.isEmpty()) {
                        Text("لا توجد عقود بعد — أضف عقدًا أولًا", color = TextSecondary)
                    }
                    contractItems.forEach { item ->
                        Text(
                            "${item.contract.tenantName} — ${item.unitName}",
                            modifier = Modifier.fillMaxWidth()
                                .clickable {
                                    contractPicker = false
                                    onRecordPayment(item.contract.id)
                                }
                                .padding(vertical = 10.dp),
                            fontSize = 14.sp,
                        )
                    }
                }
            },
        )
    }
}

/**
 * Draws one property row: a status-colored icon, name, occupancy and contract count, annual income
 * and a delete button. The when picks the color in order: no units gives gray, no vacancies green,
 * all vacant red, and anything in between orange. Testing totalUnits == 0 first matters, because
 * otherwise vacantUnits == 0 would color an empty property green. Example: 4 units with 1 vacant
 * goes to orange. The whole row calls onClick, while the 48dp delete button handles its own tap
 * and calls onDelete.
 */
@Composable
internal fun PropertyCard(
    item: PropertyListItem,
    hidden: Boolean,
    onClick: () -> Unit,
    onDelete: () -> Unit,
) {
    val statusColor = when {
        item.stats.totalUnits == 0 -> NeutralGray
        item.stats.vacantUnits == 0 -> SuccessGreen
        item.stats.vacantUnits == item.stats.totalUnits -> DangerRed
        else -> WarningOrange
    }
    SectionCard(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ColorIcon(Icons.Outlined.Home, statusColor)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(item.property.name, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = TextPrimary)
                // Shows occupied over total units, e.g. "3/4", followed by the property's contract
                // count.
                Text(
                    "${item.stats.occupiedUnits}/${item.stats.totalUnits} مؤجرة · ${item.contractCount} عقد",
                    color = TextSecondary,
                    fontSize = 12.sp,
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                // When hidden, a fixed four-dot mask replaces the amount, so the text width does
                // not reveal the size of the value.
                Text(
                    if (hidden) "••••" else formatAmount(item.annualIncome),
                    fontWeight = FontWeight.Bold,
                    color = TextPrimary,
                    fontSize = 16.sp,
                )
                Text("ر.س/سنة", color = TextSecondary, fontSize = 11.sp)
            }
            Spacer(Modifier.width(4.dp))
            IconButton(onClick = onDelete, modifier = Modifier.size(48.dp)) {
                Icon(Icons.Outlined.Delete, contentDescription = "حذف")
            }
        }
    }
}
