package com.alvolor.ui

import androidx.compose.runtime.MutableState

import com.alvolor.model.Document

private class DeleteDocumentAction(
    private val doc: Document,
    private val documentToDelete: MutableState<Document?>,
) : () -> Unit {
    override fun invoke() {
        // Only marks the document; nothing is deleted here.
        documentToDelete.value = doc
    }
}
