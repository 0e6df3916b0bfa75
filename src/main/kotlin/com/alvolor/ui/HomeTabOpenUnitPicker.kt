/*
 * Click handler that only sets the add-unit picker's visibility flag to true.
 */
package com.alvolor.ui

import androidx.compose.runtime.MutableState

internal class HomeTabOpenUnitPicker(private val addUnitPickerVisible: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { addUnitPickerVisible.value = true }
}
