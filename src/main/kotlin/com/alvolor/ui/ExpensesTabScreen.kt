/*
 * Shows the expenses of all properties in a full-screen list under a top app bar, with a search
 * field and category chips. ExpensesViewModel owns the search text, the category filter, the
 * filtered list and the loading flag. The screen collects these and passes the first three on as
 * State holders to the list content, which reads them as it composes. Each lifecycle resume asks
 * the view model to refresh, and while isLoading is true a centred spinner takes the list's place.
 * Input goes back only through setSearchQuery and setCategoryFilter, so what is shown always comes
 * from the view model's flows.
 */
package com.alvolor.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.alvolor.model.ExpenseCategory
import com.alvolor.ui.theme.AppBackground
import com.alvolor.ui.theme.Brand
import com.alvolor.ui.theme.DangerRed
import com.alvolor.ui.theme.TextPrimary
import com.alvolor.ui.theme.TextSecondary
import com.alvolor.ui.theme.WarningOrange
import com.alvolor.viewmodel.ExpenseWithProperty
import com.alvolor.viewmodel.ExpensesViewModel

/** Every property's expenses, newest first, with a text search and a category filter. */
@Composable
fun ExpensesTabScreen(viewModel: ExpensesViewModel = viewModel()) {
    // These are kept as State objects rather than delegated values, so the current values are read
    // where the header and the list use them.
    val searchQuery = viewModel.searchQuery.collectAsStateWithLifecycle()
    val categoryFilter = viewModel.categoryFilter.collectAsStateWithLifecycle()
    val items = viewModel.filteredItems.collectAsStateWithLifecycle()
    // This one is delegated because this composable branches on it directly.
    val isLoading by viewModel.isLoading.collectAsStateWithLifecycle()
    val lifecycleOwner = LocalLifecycleOwner.current

    // Reload on every resume, so expenses added on other screens show up here.
    DisposableEffect(lifecycleOwner) {
        // If the lifecycle is already resumed when the observer is added, androidx replays events
        // up to the current state. ON_RESUME therefore arrives at once, and the first load needs
        // no separate call.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.refresh()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The effect is keyed on lifecycleOwner, so a different owner disposes this block and
        // registers a fresh observer on the new lifecycle.
        LifecycleObserverDisposer(lifecycleOwner, observer)
    }

    // The app bar sits above the Scaffold in a Column instead of in its topBar slot, so the
    // Scaffold fills only the space beneath it.
    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text("المصروفات", color = Color.White) },
            backgroundColor = Brand,
            contentColor = Color.White,
            elevation = 0.dp,
        )
        // Both branches apply the Scaffold's padding, so the spinner and the list take up the same
        // area.
        Scaffold(backgroundColor = AppBackground) { padding ->
            if (isLoading) {
                Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(padding),
                    contentPadding = PaddingValues(16.dp),
                    content = ExpensesLazyListContent(viewModel, searchQuery, categoryFilter, items),
                )
            }
        }
    }
}

@Composable
internal fun ExpensesHeaderContent(
    viewModel: ExpensesViewModel,
    searchQueryState: State<String>,
    categoryFilterState: State<ExpenseCategory?>,
) {
    Column(Modifier.fillMaxWidth()) {
        // The field shows searchQueryState.value, not state of its own. Each keystroke appears
        // only after setSearchQuery updates the flow and this recomposes.
        OutlinedTextField(
            value = searchQueryState.value,
            onValueChange = viewModel::setSearchQuery,
            label = { Text("بحث باسم العقار أو الملاحظات") },
            leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
        )
        // Horizontal scrolling lets the chip row grow past the screen width when there are many
        // categories.
        Row(
            Modifier.horizontalScroll(rememberScrollState()).padding(bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A null filter shows every category.
            FilterChip("الكل", categoryFilterState.value == null) { viewModel.setCategoryFilter(null) }
            // Exactly one chip is selected at a time: the first chip when the filter is null,
            // otherwise the chip equal to the filter, since entries covers every category.
            ExpenseCategory.entries.forEach { category ->
                FilterChip(Labels.expenseCategory(category), categoryFilterState.value == category) {
                    // Tapping a category that is already selected sets it again; only the first
                    // chip clears the filter.
                    viewModel.setCategoryFilter(category)
                }
            }
        }
    }
}

@Composable
internal fun EmptyStateView(message: String, icon: ImageVector, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, and fillMaxWidth is added after it.
    Box(modifier.fillMaxWidth()) { EmptyState(icon, message, "") }
}

/**
 * Draws the card for one expense in the cross-property list: an icon, the texts taking the
 * remaining width, and the amount at the end, which is never masked.
 */
@Composable
internal fun ExpenseCard(expWithProp: ExpenseWithProperty) {
    val expense = expWithProp.expense
    SectionCard(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            ColorIcon(Icons.Outlined.ReceiptLong, WarningOrange)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(Labels.expenseCategory(expense.category), color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text("${expWithProp.propertyName} · ${expense.date}", color = TextSecondary, fontSize = 12.sp)
                // As in ExpenseRow, notes that are null or blank add no line.
                expense.notes?.takeIf { it.isNotBlank() }?.let { Text(it, color = TextSecondary, fontSize = 12.sp) }
            }
            Text("${formatAmount(expense.amount)} ر.س", color = DangerRed, fontWeight = FontWeight.Bold)
        }
    }
}
