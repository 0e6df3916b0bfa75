package com.alvolor.ui

import androidx.compose.runtime.MutableState
import com.alvolor.model.Document
import com.alvolor.viewmodel.ContractDetailViewModel

private class DeleteDocumentAction(
    private val viewModel: ContractDetailViewModel,
    private val doc: Document,
    private val documentToDelete: MutableState<Document?>
): () -> Unit {
    override fun invoke() {
        viewModel.deleteDocument(doc)
        // Clears the pending document only after the delete request has been made.
        documentToDelete.value = null
    }
}
