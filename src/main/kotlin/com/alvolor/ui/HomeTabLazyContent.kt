/*
 * Fills the Home tab's LazyColumn by adding entries to a LazyListScope, each drawn by its own item
 * composable from the shared states passed in. Fixed rows come first in a set order. The expired
 * notice is conditional, and the tail is either a placeholder or the filtered property rows.
 */
package com.alvolor.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.alvolor.model.Property
import com.alvolor.viewmodel.ContractsViewModel
import com.alvolor.viewmodel.PropertyListItem
import com.alvolor.viewmodel.PropertyListViewModel

/**
 * Content of the Home tab's list: header, add row, search, expired notice,
 * summary and the property rows (or an empty / no-results placeholder).
 */
internal class HomeTabLazyContent(
    private val viewModel: PropertyListViewModel,
    private val amountsHidden: State<Boolean>,
    private val totalIncome: State<Double>,
    private val onAddProperty: () -> Unit,
    private val addUnitPickerVisible: MutableState<Boolean>,
    private val contractsViewModel: ContractsViewModel,
    private val paymentContractPickerVisible: MutableState<Boolean>,
    private val searchQuery: State<String>,
    private val expiredCount: State<Int>,
    private val items: State<List<PropertyListItem>>,
    private val filteredItems: State<List<PropertyListItem>>,
    private val onPropertyClick: (Property) -> Unit,
    private val itemToDelete: MutableState<PropertyListItem?>
) : (LazyListScope) -> Unit {
    /**
     * Runs as the lazy list's content lambda, so every state read through value here happens
     * inside it, and a change to any of those states rebuilds the list of entries.
     */
    override fun invoke(lazyColumn: LazyListScope) =
    with(lazyColumn) {
        item { HomeTabHeaderItem(viewModel, amountsHidden, totalIncome) }
        item {
            HomeTabAddItem(
                onAddProperty, addUnitPickerVisible, contractsViewModel,
                paymentContractPickerVisible
            )
        }
        item { HomeTabSearchItem(viewModel, searchQuery) }
        // The notice row is added only when the count is above zero. For example, 0 adds no row
        // and 3 adds one.
        if (expiredCount.value > 0) {
            item { HomeTabExpiredItem(expiredCount) }
        }
        item { HomeTabSummaryItem(viewModel) }
        // The empty full list is checked first, so the add-property placeholder shows even while a
        // search is active. The no-results text appears only when properties exist but none match
        // the filter.
        if (items.value.isEmpty()) {
            item { HomeTabEmptyItem(onAddProperty) }
        } else if (filteredItems.value.isEmpty()) {
            item {
                Text(
                    "لا توجد نتائج",
                    fontSize = 14.sp,
                    color = Color.Gray,
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center
                )
            }
        } else {
            // Rows use HomeTabItemKey as their key, so Compose can keep each row's identity as
            // filtering or deletion changes the list.
            items(
                items = filteredItems.value,
                key = HomeTabItemKey,
                itemContent = HomeTabItemContent(
                    amountsHidden, onPropertyClick,
                    itemToDelete
                )
            )
        }
    }
}
