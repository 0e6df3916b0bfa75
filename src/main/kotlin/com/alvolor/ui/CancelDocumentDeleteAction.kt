/*
 * Cancels a pending document deletion by resetting the shared selected-document state to null.
 */
package com.alvolor.ui

import androidx.compose.runtime.MutableState
import com.alvolor.model.Document

internal class CancelDocumentDeleteAction(
    private val documentToDelete: MutableState<Document?>
): () -> Unit {
    override fun invoke() {
        documentToDelete.value = null
    }
}
