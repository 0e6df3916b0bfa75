package com.alvolor.ui

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.alvolor.model.Document
import java.io.File

/**
 * Keeps a Context so a Document can be opened through openDocument.
 */
internal class OpenDocumentHandler(private val context: Context) : (Document) -> Unit {
    override fun invoke(doc: Document) {
        openDocument(context, doc)
    }
}

/** Shares the document's local copy with a viewer app; nothing happens without a local copy or a viewer. */
internal fun openDocument(context: Context, doc: Document) {
    val path = doc.localPath ?: return
    val uri = FileProvider.getUriForFile(context, "com.alvolor.fileprovider", File(path))
    val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, doc.mimeType).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    runCatching { context.startActivity(intent) }
}
