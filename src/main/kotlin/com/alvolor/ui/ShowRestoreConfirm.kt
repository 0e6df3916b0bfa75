/*
 * Requests the restore confirmation by setting the shared boolean state to true.
 */
package com.alvolor.ui

import androidx.compose.runtime.MutableState

internal class ShowRestoreConfirm(
    private val restoreConfirmState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // This class only sets the flag; it never resets it.
        restoreConfirmState.value = true
    }
}
