/*
 * Cancels a pending unit deletion by resetting the shared state to null; nothing is deleted.
 */
package com.alvolor.ui

import androidx.compose.runtime.MutableState
import com.alvolor.model.PropertyUnit

internal class DismissUnitDelete(
    private val unitToDelete: MutableState<PropertyUnit?>,
) : () -> Unit {
    override fun invoke() {
        unitToDelete.value = null
    }
}
