package com.alvolor.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alvolor.MyPropertiesApplication
import com.alvolor.model.PropertyUnit
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Save rules:
 *   - Trim [unitName]; empty → "اسم الوحدة مطلوب".
 *   - Notes are optional; only non-blank trimmed values are persisted.
 */
class UnitEditViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = (application as MyPropertiesApplication).repository

    private val _unitName = MutableStateFlow("")
    val unitName: StateFlow<String> = _unitName.asStateFlow()

    private val _propertyId = MutableStateFlow<UUID?>(null)
    val propertyId: StateFlow<UUID?> = _propertyId.asStateFlow()

    private val _notes = MutableStateFlow("")
    val notes: StateFlow<String> = _notes.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _saved = MutableStateFlow(false)
    val saved: StateFlow<Boolean> = _saved.asStateFlow()

    fun setUnitName(value: String) { _unitName.value = value }
    fun setNotes(value: String) { _notes.value = value }

    fun consumeError() { _error.value = null }

    /**
     * Loads an existing [PropertyUnit] into the form for editing.
     */
    fun loadForEdit(unitId: UUID) {
        viewModelScope.launch {
            // An unknown id leaves the form fields as they are.
            val existing = repository.getUnitById(unitId) ?: return@launch
            _propertyId.value = existing.idProperty
            _unitName.value = existing.unitName
            _notes.value = existing.notes.orEmpty()
        }
    }

    /**
     * Persists a new unit (when [unitId] is null) or updates the existing row.
     */
    fun save(propertyId: UUID, unitId: UUID?) {
        // Validation runs before any coroutine, so a blank name such as "  " sets the error
        // without reaching the repository.
        val trimmedName = _unitName.value.trim()
        if (trimmedName.isEmpty()) {
            _error.value = "اسم الوحدة مطلوب"
            return
        }
        viewModelScope.launch {
            runCatching {
                // A null unitId creates a row with a fresh random id. Otherwise the existing id is
                // reused so the same unit is written.
                val id = unitId ?: UUID.randomUUID()
                val unit = PropertyUnit(
                    id = id,
                    idProperty = propertyId,
                    unitName = trimmedName,
                    notes = _notes.value.trim().takeIf { it.isNotEmpty() },
                )
                // An update, not a REPLACE insert, which would cascade-delete the unit's contracts.
                if (unitId != null) repository.updateUnit(unit) else repository.insertUnit(unit)
            }.onSuccess {
                _saved.value = true
                // The audit write runs in its own coroutine and runCatching. A failure there
                // cannot replace a completed save with the save-error message, nor crash the app.
                viewModelScope.launch {
                    runCatching {
                        repository.recordAudit(
                            if (unitId != null) "update" else "add",
                            "unit",
                            trimmedName,
                        )
                    }
                }
            }.onFailure {
                _error.value = "تعذر الحفظ — حدث خطأ غير متوقع"
            }
        }
    }
}
