/*
 * Callable handler that hides the add-unit picker by setting its shared visibility state to false.
 */
package com.alvolor.ui

import androidx.compose.runtime.MutableState

internal class HomeTabHideAddUnitPicker(
    private val addUnitPickerVisible: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        addUnitPickerVisible.value = false
    }
}
