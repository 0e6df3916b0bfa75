/*
 * Fills a LazyColumn for the expenses screen. The first item is always the header, which gets the
 * view model plus the search-query and category-filter states. After it comes either a single
 * empty-state item or one card per expense.
 */
package com.alvolor.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alvolor.model.ExpenseCategory
import com.alvolor.viewmodel.ExpenseWithProperty
import com.alvolor.viewmodel.ExpensesViewModel

/**
 * LazyColumn content for the Expenses screen.
 */
internal class ExpensesLazyListContent(
    private val viewModel: ExpensesViewModel,
    private val searchQueryState: State<String>,
    private val categoryFilterState: State<ExpenseCategory?>,
    private val itemsState: State<List<ExpenseWithProperty>>,
) : (LazyListScope) -> Unit {
    /**
     * The header is added before the list is checked, so it stays at the top whether or not there
     * are expenses.
     */
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.item {
            ExpensesHeaderContent(
                viewModel = viewModel,
                searchQueryState = searchQueryState,
                categoryFilterState = categoryFilterState,
            )
        }
        // The list is read once, so the emptiness check and the items call both use the same
        // snapshot.
        val items = itemsState.value
        if (items.isEmpty()) {
            lazyColumn.item {
                EmptyStateView(
                    message = "لا توجد مصروفات",
                    icon = Icons.Default.ReceiptLong,
                    modifier = Modifier.padding(top = 64.dp),
                )
            }
        } else {
            // Keying by expense id keeps each card's state with its expense when the list
            // reorders, so ids must be unique.
            lazyColumn.items(
                items = items,
                key = { it.expense.id },
            ) { item ->
                ExpenseCard(expWithProp = item)
            }
        }
    }
}
