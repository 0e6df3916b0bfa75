package com.alvolor.ui

import android.content.Context
import com.alvolor.model.Document

/**
 * Keeps a Context so a Document can be opened through openDocument.
 */
internal class OpenDocumentHandler(private val context: Context) : (Document) -> Unit {
    override fun invoke(doc: Document) {
        openDocument(context, doc)
    }
}
