/*
 * Two callbacks share one nullable document state: DocumentDeleteRequest stores the chosen
 * document, and DeleteDocumentAction deletes its captured document through the view model, then
 * resets that state to null.
 */
package com.alvolor.ui

import androidx.compose.runtime.MutableState
import com.alvolor.model.Document
import com.alvolor.viewmodel.ContractDetailViewModel

internal class DeleteDocumentAction(
    private val viewModel: ContractDetailViewModel,
    private val doc: Document,
    private val documentToDelete: MutableState<Document?>
): () -> Unit {
    override fun invoke() {
        viewModel.deleteDocument(doc)
        documentToDelete.value = null
    }
}

internal class DocumentDeleteRequest(
    private val doc: Document,
    private val documentToDelete: MutableState<Document?>,
) : () -> Unit {
    override fun invoke() {
        documentToDelete.value = doc
    }
}
