/*
 * Hides the restore confirmation by clearing showRestoreConfirm, without starting any restore.
 */
package com.alvolor.ui

import androidx.compose.runtime.MutableState

class MoreTabRestoreDismiss(private val showRestoreConfirm: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showRestoreConfirm.value = false }
}
