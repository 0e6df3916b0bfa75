package com.alvolor.ui

import androidx.compose.runtime.MutableState

import com.alvolor.viewmodel.SyncViewModel

/**
 * showRestoreConfirm must be the same state the dialog reads, so confirming also hides it.
 */
class MoreTabRestoreAction(private val syncViewModel: SyncViewModel, private val showRestoreConfirm: MutableState<Boolean>) : () -> Unit {
    // Closes the confirmation dialog before starting the restore.
    override fun invoke() { showRestoreConfirm.value = false ; syncViewModel.restore() }
}
