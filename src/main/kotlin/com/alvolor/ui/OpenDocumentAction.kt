/*
 * Packages a context and document into a callable that passes both to openDocument.
 */
package com.alvolor.ui

import android.content.Context

import com.alvolor.model.Document

internal class OpenDocumentAction(
    private val context: Context,
    private val doc: Document,
) : () -> Unit {
    override fun invoke() = openDocument(context, doc)
}
