/*
 * Confirms a pending document deletion: the view model deletes the held document, then the shared
 * state is reset to null.
 */
package com.alvolor.ui

import androidx.compose.runtime.MutableState
import com.alvolor.model.Document
import com.alvolor.viewmodel.PropertyDetailViewModel

internal class ConfirmDocumentDelete(
    private val viewModel: PropertyDetailViewModel,
    private val document: Document,
    private val documentToDelete: MutableState<Document?>,
) : () -> Unit {
    override fun invoke() {
        viewModel.deleteDocument(document)
        documentToDelete.value = null
    }
}
