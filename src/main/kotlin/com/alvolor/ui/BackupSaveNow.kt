/*
 * Wraps the view model's save-now call as a no-argument callback object.
 */
package com.alvolor.ui

import com.alvolor.viewmodel.SyncViewModel

internal class BackupSaveNow(
    private val viewModel: SyncViewModel
) : () -> Unit {
    override fun invoke() = viewModel.saveNow()
}
