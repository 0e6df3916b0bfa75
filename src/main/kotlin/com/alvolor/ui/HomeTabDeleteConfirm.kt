/*
 * Callable handler that confirms a deletion: it asks the view model to delete the bound item, then
 * clears the shared pending-deletion state to null.
 */
package com.alvolor.ui

import androidx.compose.runtime.MutableState
import com.alvolor.viewmodel.PropertyListItem
import com.alvolor.viewmodel.PropertyListViewModel

internal class HomeTabDeleteConfirm(
    private val viewModel: PropertyListViewModel,
    private val item: PropertyListItem,
    private val itemToDelete: MutableState<PropertyListItem?>
) : () -> Unit {
    override fun invoke() {
        viewModel.deleteProperty(item)
        itemToDelete.value = null
    }
}
