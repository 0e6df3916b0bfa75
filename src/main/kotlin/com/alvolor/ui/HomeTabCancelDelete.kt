/*
 * Callable handler that cancels a pending deletion by setting the stored item back to null.
 */
package com.alvolor.ui

import androidx.compose.runtime.MutableState
import com.alvolor.viewmodel.PropertyListItem

internal class HomeTabCancelDelete(
    private val itemToDelete: MutableState<PropertyListItem?>
) : () -> Unit {
    override fun invoke() {
        itemToDelete.value = null
    }
}
