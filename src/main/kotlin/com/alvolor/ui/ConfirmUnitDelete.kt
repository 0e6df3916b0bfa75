/*
 * Confirms a pending unit deletion: the view model deletes the held unit, then the shared state is
 * reset to null.
 */
package com.alvolor.ui

import androidx.compose.runtime.MutableState
import com.alvolor.model.PropertyUnit
import com.alvolor.viewmodel.PropertyDetailViewModel

internal class ConfirmUnitDelete(
    private val viewModel: PropertyDetailViewModel,
    private val unit: PropertyUnit,
    private val unitToDelete: MutableState<PropertyUnit?>,
) : () -> Unit {
    override fun invoke() {
        viewModel.deleteUnit(unit)
        unitToDelete.value = null
    }
}
