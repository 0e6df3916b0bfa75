/*
 * Splits the rows of the home tab's lazy list into one function per row kind: the header, quick
 * actions, the search field, the expired-contracts warning, the summary stats, the empty state,
 * and each property card with its key. Several of the wrappers only call a builder of a similar
 * name and invoke the result with their LazyItemScope. The state passed in belongs to the caller:
 * this code reads amountsHidden and the counters and passes the picker flags on, while property
 * cards write itemToDelete.
 */
package com.alvolor.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Home
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.alvolor.model.Property
import com.alvolor.viewmodel.ContractsViewModel
import com.alvolor.viewmodel.PropertyListItem
import com.alvolor.viewmodel.PropertyListViewModel

// The rows HomeTabLazyContent lays out, one function per row.

@Composable
internal fun LazyItemScope.HomeTabHeaderItem(
    viewModel: PropertyListViewModel,
    amountsHidden: State<Boolean>,
    totalIncome: State<Double>,
) = HomeTabHeroItem(viewModel, amountsHidden, totalIncome).invoke(this)

/**
 * The two MutableState flags are passed straight through, so the builder can change them and the
 * caller sees the change.
 */
@Composable
internal fun LazyItemScope.HomeTabAddItem(
    onAddProperty: () -> Unit,
    addUnitPickerVisible: MutableState<Boolean>,
    contractsViewModel: ContractsViewModel,
    paymentContractPickerVisible: MutableState<Boolean>,
) = HomeTabQuickActions(onAddProperty, addUnitPickerVisible, contractsViewModel, paymentContractPickerVisible).invoke(this)

@Composable
internal fun LazyItemScope.HomeTabSearchItem(viewModel: PropertyListViewModel, searchQuery: State<String>) =
    HomeTabSearchField(viewModel, searchQuery).invoke(this)

/**
 * The count is read from the State during composition, so the warning text follows changes to it.
 */
@Composable
internal fun HomeTabExpiredItem(expiredCount: State<Int>) =
    InfoCard(title = "⚠️ ${expiredCount.value} عقد منتهي — يرجى المراجعة")

@Composable
internal fun HomeTabSummaryItem(viewModel: PropertyListViewModel) {
    // Only these four values are collected; the other totals are read directly from the view model
    // as plain properties.
    val items by viewModel.items.collectAsStateWithLifecycle()
    val annualIncome by viewModel.totalAnnualIncome.collectAsStateWithLifecycle()
    val hidden by viewModel.amountsHidden.collectAsStateWithLifecycle()
    val expired by viewModel.expiredContractCount.collectAsStateWithLifecycle()
    // The arguments are positional and must follow HomeStatsCard's order. items.size is
    // propertyCount, totalAnnualIncome's value is annualIncome, expired is expiredContracts, and
    // the ledger count with the received and remaining totals fills entryCount, totalPaid and
    // totalUnpaid.
    HomeStatsCard(
        items.size, viewModel.totalUnitCount, viewModel.totalActiveContractCount,
        viewModel.totalAnnualPropertyIncome, viewModel.totalMonthlyPropertyIncome, annualIncome, hidden, expired,
        viewModel.totalLedgerEntryCount, viewModel.totalMoneyReceived, viewModel.totalMoneyRemaining,
        viewModel::toggleAmountsHidden,
    )
}

@Composable
internal fun HomeTabEmptyItem(onAddProperty: () -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        EmptyState(Icons.Outlined.Home, "لا توجد عقارات", "أضف عقارك الأول للبدء")
        AppButton(onClick = onAddProperty, modifier = Modifier.fillMaxWidth()) { Text("إضافة عقار") }
    }
}

internal object HomeTabItemKey : (PropertyListItem) -> Any {
    /**
     * The key is the property id as a string. LazyColumn needs keys to be unique, and a stable key
     * lets a card keep its state when the list is reordered or filtered.
     */
    override fun invoke(item: PropertyListItem): Any = item.property.id.toString()
}

/**
 * amountsHidden.value is read inside each item, so toggling it recomposes the cards. The delete
 * callback only records the item in itemToDelete.
 */
internal fun HomeTabItemContent(
    amountsHidden: State<Boolean>,
    onPropertyClick: (Property) -> Unit,
    itemToDelete: MutableState<PropertyListItem?>,
): @Composable LazyItemScope.(PropertyListItem) -> Unit = { item ->
    PropertyCard(item, amountsHidden.value, { onPropertyClick(item.property) }, { itemToDelete.value = item })
}
