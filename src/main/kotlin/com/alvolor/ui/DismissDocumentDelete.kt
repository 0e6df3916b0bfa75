/*
 * Cancels a pending document deletion by resetting the shared state to null; nothing is deleted.
 */
package com.alvolor.ui

import androidx.compose.runtime.MutableState
import com.alvolor.model.Document

internal class DismissDocumentDelete(
    private val documentToDelete: MutableState<Document?>,
) : () -> Unit {
    override fun invoke() {
        documentToDelete.value = null
    }
}
