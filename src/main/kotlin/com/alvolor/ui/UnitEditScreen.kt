/*
 * Edits a unit's name and notes, either as a new unit under propertyId or as an existing unit
 * loaded by unitId. The fields show UnitEditViewModel flows and write back through its setters.
 * save stores the unit, and the screen leaves once the saved flag turns true.
 */
package com.alvolor.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.alvolor.viewmodel.UnitEditViewModel
import java.util.UUID

/** Adds a unit under propertyId, or edits unitId (its property then comes from the loaded unit). */
@Composable
fun UnitEditScreen(
    propertyId: UUID?,
    unitId: UUID?,
    onBack: () -> Unit,
    viewModel: UnitEditViewModel = viewModel(),
) {
    val unitName by viewModel.unitName.collectAsStateWithLifecycle()
    val notes by viewModel.notes.collectAsStateWithLifecycle()
    val loadedPropertyId by viewModel.propertyId.collectAsStateWithLifecycle()
    val error by viewModel.error.collectAsStateWithLifecycle()
    val saved by viewModel.saved.collectAsStateWithLifecycle()

    // Runs on entry and whenever unitId changes; a null unitId means a new unit is being added, so
    // nothing is loaded.
    LaunchedEffect(unitId) { unitId?.let { viewModel.loadForEdit(it) } }
    // Keyed on saved, so onBack runs when the flag turns true after a save.
    LaunchedEffect(saved) { if (saved) onBack() }

    AppScaffold(title = if (unitId != null) "تعديل الوحدة" else "إضافة وحدة", onBack = onBack) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
            OutlinedTextField(
                value = unitName,
                onValueChange = viewModel::setUnitName,
                label = { Text("اسم الوحدة") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = notes,
                onValueChange = viewModel::setNotes,
                label = { Text("ملاحظات") },
                modifier = Modifier.fillMaxWidth(),
            )
            // When there is an error, it appears under the notes field.
            error?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = MaterialTheme.colors.error)
            }
            Spacer(Modifier.height(24.dp))
            AppButton(
                onClick = { (propertyId ?: loadedPropertyId)?.let { viewModel.save(it, unitId) } },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("حفظ") }
        }
    }
}
