/*
 * Renders a contract's documents section inside a caller's column: a header with the document
 * count, an attach button, an empty-state message, and one row per document with open and delete
 * buttons. Every button gets its handler from an action object built from the passed launcher,
 * context, document or state, so this function only reads state. Deletion is only requested here:
 * the delete button's handler is built from the document and the caller-owned documentToDelete
 * state, and nothing is removed in this function.
 */
package com.alvolor.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alvolor.model.Document
import com.alvolor.ui.theme.DangerRed
import com.alvolor.ui.theme.TextPrimary
import com.alvolor.ui.theme.TextSecondary

@Composable
internal fun ColumnScope.ContractDocumentsSectionContent(
    documents: State<List<Document>>,
    filePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    context: Context,
    documentToDelete: MutableState<Document?>
) {
    Column(modifier = Modifier.padding(16.dp)) {
        // The count comes from documents.value.size, so three documents show (3); reading value
        // here makes the section recompose when the list changes.
        Text(
            "مستندات العقد (${documents.value.size})",
            color = TextPrimary,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(Modifier.height(8.dp))
        // The picker is launched through OpenFilePickerAction, so this section never
        // handles the returned Uri itself.
        AppOutlinedButton(
            onClick = OpenFilePickerAction(filePicker),
            modifier = Modifier.fillMaxWidth()
        ) { Text("إرفاق مستند") }
        Spacer(Modifier.height(8.dp))
        // This shows only for an empty list, and the loop below then draws no rows, so exactly one
        // of the two appears.
        if (documents.value.isEmpty()) {
            Text("لا توجد مستندات مرفقة بعد", color = TextSecondary, fontSize = 12.sp)
        }
        // The rows are not keyed, so they are matched by position across recompositions.
        documents.value.forEach { doc ->
            Row(
                Modifier.fillMaxWidth().padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // weight(1f) gives the name column the remaining width, which pushes the two
                // buttons to the end of the row.
                Column(Modifier.weight(1f)) {
                    Text(
                        doc.fileName,
                        color = TextPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium
                    )
                    // Date part of the creation timestamp
                    Text(
                        doc.createdAt.take(10),
                        color = TextSecondary,
                        fontSize = 11.sp
                    )
                }
                // Each row builds its own action objects that capture that row's doc, so a click
                // acts only on that document.
                TextButton(onClick = OpenDocumentAction(context, doc)) { Text("فتح") }
                TextButton(onClick = DocumentDeleteRequest(doc, documentToDelete)) { Text("حذف", color = DangerRed) }
            }
        }
    }
}
