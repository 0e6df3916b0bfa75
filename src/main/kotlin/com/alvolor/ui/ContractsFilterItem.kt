/*
 * Draws the top of a contract list: an add button, a search field and a row of status filter
 * chips. Clicks and edits go to the view models or into the caller's MutableState holders. The
 * field and chips read their values back from the passed State objects, so what they show follows
 * the view model's state.
 */
package com.alvolor.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Icon
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alvolor.model.ContractStatus
import com.alvolor.model.Property
import com.alvolor.model.PropertyUnit
import com.alvolor.ui.theme.TextSecondary
import com.alvolor.viewmodel.ContractsViewModel
import com.alvolor.viewmodel.PropertyListViewModel

/**
 * Declared on LazyItemScope, so it can only be called from inside a lazy list's item content.
 */
@Composable
private fun LazyItemScope.ContractsFilterItem(
    viewModel: ContractsViewModel,
    propertyListViewModel: PropertyListViewModel,
    contractProperty: MutableState<Property?>,
    contractPropertyUnits: MutableState<List<PropertyUnit>>,
    addContractPickerVisible: MutableState<Boolean>,
    searchQuery: State<String>,
    statusFilter: State<ContractStatus?>
) {
    // Refreshes the property list and clears any earlier property and unit choice before opening
    // the picker, so it starts without a stale selection.
    AppButton(
        onClick = {
            propertyListViewModel.refresh()
            contractProperty.value = null
            contractPropertyUnits.value = emptyList()
            addContractPickerVisible.value = true
        },
        modifier = Modifier.fillMaxWidth()
    ) {
        Text("إضافة عقد")
    }
    Spacer(Modifier.height(12.dp))
    // Shows searchQuery and sends each edit to setSearchQuery, so typed text only appears once the
    // view model updates that state.
    OutlinedTextField(
        value = searchQuery.value,
        onValueChange = viewModel::setSearchQuery,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text("بحث") },
        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
        singleLine = true,
        colors = TextFieldDefaults.outlinedTextFieldColors(placeholderColor = TextSecondary)
    )
    Spacer(Modifier.height(8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // The all chip is selected while statusFilter is null; each other chip is selected when
        // statusFilter equals its status, e.g. tapping the expired chip calls
        // setStatusFilter(EXPIRED) and then marks that chip.
        FilterChip("الكل", statusFilter.value == null, { viewModel.setStatusFilter(null) })
        FilterChip(Labels.contractStatus(ContractStatus.ACTIVE), statusFilter.value == ContractStatus.ACTIVE, { viewModel.setStatusFilter(ContractStatus.ACTIVE) })
        FilterChip(Labels.contractStatus(ContractStatus.EXPIRED), statusFilter.value == ContractStatus.EXPIRED, { viewModel.setStatusFilter(ContractStatus.EXPIRED) })
        FilterChip(Labels.contractStatus(ContractStatus.UPCOMING), statusFilter.value == ContractStatus.UPCOMING, { viewModel.setStatusFilter(ContractStatus.UPCOMING) })
    }
    Spacer(Modifier.height(8.dp))
}
