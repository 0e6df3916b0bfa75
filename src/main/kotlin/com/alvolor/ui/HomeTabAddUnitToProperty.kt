/*
 * Callable handler that hides the add-unit picker and then passes the bound property's id to the
 * supplied add-unit callback.
 */
package com.alvolor.ui

import androidx.compose.runtime.MutableState
import com.alvolor.viewmodel.PropertyListItem
import java.util.UUID

internal class HomeTabAddUnitToProperty(
    private val onAddUnitToProperty: (UUID) -> Unit,
    private val item: PropertyListItem,
    private val addUnitPickerVisible: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        addUnitPickerVisible.value = false
        onAddUnitToProperty(item.property.id)
    }
}
