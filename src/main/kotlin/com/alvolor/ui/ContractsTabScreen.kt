/*
 * Shows the contracts tab: a title bar, an add button that opens a two-step property-then-unit
 * picker, a search field, status filter chips and a scrolling list of contract cards.
 * ContractsViewModel supplies the filtered list, search query, status filter and loading flag as
 * lifecycle-aware state, and search text and chip taps go back through its setters.
 * PropertyListViewModel supplies the properties for the picker's first step. The picker keeps its
 * own remembered state (visibility, chosen property and that property's units) and loads units
 * from the application's repository in a coroutine. Picking a unit hands its id to onAddContract,
 * and tapping a card hands the contract id to onContractClick.
 */
package com.alvolor.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.AlertDialog
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.OutlinedButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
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
import com.alvolor.MyPropertiesApplication
import com.alvolor.business.BusinessRules
import com.alvolor.model.ContractStatus
import com.alvolor.model.Property
import com.alvolor.model.PropertyUnit
import com.alvolor.ui.theme.AppBackground
import com.alvolor.ui.theme.BadgeUpcomingText
import com.alvolor.ui.theme.Brand
import com.alvolor.ui.theme.DangerRed
import com.alvolor.ui.theme.SuccessGreen
import com.alvolor.ui.theme.TextPrimary
import com.alvolor.ui.theme.TextSecondary
import com.alvolor.viewmodel.ContractWithNames
import com.alvolor.viewmodel.ContractsViewModel
import com.alvolor.viewmodel.PropertyListViewModel
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * Navigation is left to the two callbacks. The default viewModel() returns the instance scoped to
 * the nearest ViewModelStoreOwner, so the same view model survives recomposition.
 */
@Composable
fun ContractsTabScreen(
    onContractClick: (UUID) -> Unit,
    onAddContract: (UUID) -> Unit,
    viewModel: ContractsViewModel = viewModel(),
) {
    // Each flow is collected only while the lifecycle is at least STARTED, and every new value
    // recomposes the screen.
    val items by viewModel.filteredItems.collectAsStateWithLifecycle()
    val searchQuery by viewModel.searchQuery.collectAsStateWithLifecycle()
    val statusFilter by viewModel.statusFilter.collectAsStateWithLifecycle()
    val isLoading by viewModel.isLoading.collectAsStateWithLifecycle()

    // This instance is not a parameter, so callers cannot supply their own. Its items feed only
    // the picker's first step.
    val propertyVm: PropertyListViewModel = viewModel()
    val properties by propertyVm.items.collectAsStateWithLifecycle()

    // Two-level picker: null = property selection, non-null = unit selection for that property.
    var addContractPickerVisible by remember { mutableStateOf(false) }
    // contractProperty and pickerUnits are cleared together wherever the picker goes back to
    // property selection. Without that, the unit step could show units from a previously chosen
    // property.
    var contractProperty by remember { mutableStateOf<Property?>(null) }
    var pickerUnits by remember { mutableStateOf<List<PropertyUnit>>(emptyList()) }
    val context = LocalContext.current
    // The cast throws ClassCastException if the app runs under any other Application class. The
    // repository reached through it loads units for the picker.
    val app = context.applicationContext as MyPropertiesApplication
    // Unit loads launched in this scope are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner, so the observer is re-registered if the owner changes and is removed on
    // dispose. When an observer is added to a lifecycle that is already resumed, it receives
    // ON_RESUME while catching up, so refresh runs once on entry as well as on every later resume.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                viewModel.refresh()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text("العقود", color = Color.White) },
            backgroundColor = Brand,
            contentColor = Color.White,
            elevation = 0.dp,
        )
        Scaffold(
            backgroundColor = AppBackground,
        ) { padding ->
            if (isLoading) {
                // While loading, the spinner replaces the whole list, including the add button,
                // search field and chips.
                Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding),
                    contentPadding = PaddingValues(16.dp),
                ) {
                    // The header controls are ordinary lazy items, so they scroll away with the
                    // cards.
                    item {
                        // Add contract button
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(bottom = 8.dp),
                            horizontalArrangement = Arrangement.Start,
                        ) {
                            // Dismissing the dialog by tapping outside it leaves contractProperty
                            // set. Resetting it here makes every opening start at the property
                            // step.
                            OutlinedButton(onClick = {
                                contractProperty = null
                                pickerUnits = emptyList()
                                addContractPickerVisible = true
                            }) {
                                Icon(Icons.Outlined.Add, contentDescription = null, modifier = Modifier.size(16.dp))
                                Spacer(Modifier.width(4.dp))
                                Text("إضافة عقد")
                            }
                        }
                    }

                    item {
                        // The field shows the view model's query rather than local state. Each
                        // keystroke round-trips through setSearchQuery before it appears in the
                        // field.
                        OutlinedTextField(
                            value = searchQuery,
                            onValueChange = { viewModel.setSearchQuery(it) },
                            label = { Text("بحث باسم المستأجر أو رقمه أو العقار") },
                            leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(bottom = 12.dp),
                            singleLine = true,
                        )
                    }

                    item {
                        AppearingItem {
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(bottom = 8.dp)) {
                                // A null filter means no status restriction, so this chip is
                                // selected exactly when statusFilter is null.
                                FilterChip(label = "الكل", selected = statusFilter == null) {
                                    viewModel.setStatusFilter(null)
                                }
                                FilterChip(label = "نشط", selected = statusFilter == ContractStatus.ACTIVE) {
                                    viewModel.setStatusFilter(ContractStatus.ACTIVE)
                                }
                                FilterChip(label = "منتهٍ", selected = statusFilter == ContractStatus.EXPIRED) {
                                    viewModel.setStatusFilter(ContractStatus.EXPIRED)
                                }
                                FilterChip(label = "قادم", selected = statusFilter == ContractStatus.UPCOMING) {
                                    viewModel.setStatusFilter(ContractStatus.UPCOMING)
                                }
                            }
                        }
                    }

                    // Keys tie each row's state to its contract id when the filtered list
                    // reorders. LazyColumn throws on duplicate keys, so ids must be unique within
                    // items.
                    items(items, key = { it.contract.id }) { item ->
                        ContractCard(item = item, onClick = { onContractClick(item.contract.id) })
                    }

                    // This also appears when the search or filter excludes every contract, not
                    // only when there are no contracts at all.
                    if (items.isEmpty()) {
                        item {
                            AppearingItem {
                                Text(
                                    "لا توجد عقود",
                                    color = TextSecondary,
                                    modifier = Modifier.padding(vertical = 80.dp),
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // Two-level picker: property list → unit list.
    if (addContractPickerVisible) {
        // The current value is read once per composition, so the title, back button and body all
        // agree on which step is showing.
        val currentProperty = contractProperty
        // There is no confirm action; a choice is made by tapping a row.
        AlertDialog(
            onDismissRequest = { addContractPickerVisible = false },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = {
                    if (currentProperty != null) {
                        // On the unit step, back returns to property selection instead of closing
                        // the dialog.
                        contractProperty = null
                        pickerUnits = emptyList()
                    } else {
                        addContractPickerVisible = false
                    }
                }) { Text("رجوع") }
            },
            title = {
                Text(
                    if (currentProperty == null) "اختر العقار"
                    else "اختر الوحدة — ${currentProperty.name}",
                )
            },
            text = {
                Column {
                    if (currentProperty == null) {
                        // Level 1: property list.
                        if (properties.isEmpty()) {
                            Text("لا توجد عقارات بعد — أضف عقارًا أولًا", color = TextSecondary)
                        }
                        // A plain forEach in a Column composes every property at once, with no
                        // lazy loading.
                        properties.forEach { item ->
                            Text(
                                item.property.name,
                                fontSize = 14.sp,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // Setting the property first switches the dialog to the
                                        // unit step immediately. pickerUnits is still empty at
                                        // that point, so the no-units text shows until the load
                                        // finishes.
                                        contractProperty = item.property
                                        scope.launch {
                                            // A load for a property left meanwhile does not overwrite the list.
                                            val units = app.repository.getUnitsByProperty(item.property.id)
                                            // The comparison uses Property equality. For example,
                                            // pick A, go back, then pick B: if A's load finishes
                                            // afterwards, contractProperty is B, so A's units are
                                            // dropped.
                                            if (contractProperty == item.property) pickerUnits = units
                                        }
                                    }
                                    .padding(vertical = 10.dp),
                            )
                        }
                    } else {
                        // Level 2: unit list for selected property.
                        if (pickerUnits.isEmpty()) {
                            Text("لا توجد وحدات في هذا العقار — أضف وحدة أولًا", color = TextSecondary)
                        }
                        pickerUnits.forEach { unit ->
                            Text(
                                unit.unitName,
                                fontSize = 14.sp,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // The dialog is hidden before the callback runs.
                                        // contractProperty keeps its value, but the add button
                                        // resets it on the next opening.
                                        addContractPickerVisible = false
                                        onAddContract(unit.id)
                                    }
                                    .padding(vertical = 10.dp),
                            )
                        }
                    }
                }
            },
        )
    }
}

/**
 * The chip is internal so other screens in the module can reuse it. When selected it shows a Brand
 * fill with white text; otherwise a white fill with Brand text, and the border is Brand in both
 * states. Clipping comes before background so the fill is rounded, and clickable comes before
 * padding so the padding is part of the touch area.
 */
@Composable
internal fun FilterChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        text = label,
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(if (selected) Brand else Color.White)
            .border(1.dp, Brand, RoundedCornerShape(20.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        color = if (selected) Color.White else Brand,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
private fun ContractCard(item: ContractWithNames, onClick: () -> Unit) {
    // The status is recalculated from the contract on every composition, independently of the
    // active filter. Because this when has no else branch, adding a ContractStatus value will fail
    // to compile until a colour is given here.
    val status = BusinessRules.calculateContractStatus(item.contract)
    val statusColor = when (status) {
        ContractStatus.ACTIVE -> SuccessGreen
        ContractStatus.EXPIRED -> DangerRed
        ContractStatus.UPCOMING -> BadgeUpcomingText
    }
    SectionCard(modifier = Modifier
        .fillMaxWidth()
        .padding(vertical = 8.dp)) {
        // Only this top row responds to taps; the rent row below it does not.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ColorIcon(
                icon = Icons.Outlined.Person,
                tint = statusColor,
            )
            Spacer(Modifier.width(12.dp))
            // The weighted column takes the remaining width, pushing the status badge to the row's
            // end edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(item.contract.tenantName, color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text(
                    "${item.unitName} · ${item.propertyName}",
                    color = TextSecondary,
                    fontSize = 12.sp,
                )
                // Both dates are printed with their default string form.
                Text(
                    "${item.contract.startDate} ← ${item.contract.endDate}",
                    color = TextSecondary,
                    fontSize = 12.sp,
                )
            }
            StatusBadge(status)
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 14.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // formatAmount formats the rent, which is followed by the currency abbreviation and
            // the frequency label returned by Labels.
            Text(
                "الإيجار: ${formatAmount(item.contract.rentAmount)} ر.س / ${
                    Labels.paymentFrequency(item.contract.paymentFrequency)
                }",
                color = TextSecondary,
                fontSize = 12.sp,
            )
        }
    }
}
