/*
 * Holds the form state for creating or editing a property and writes it through the application's
 * repository. The screen calls load to prefill the fields, sends edits through the setters, then
 * calls save. Results come back through error, saved and savedPropertyId. For a new property, save
 * also creates unitCount units one at a time; edits ignore the unit count. After a successful
 * save, an audit entry is written in a separate coroutine.
 */
package com.alvolor.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alvolor.MyPropertiesApplication
import com.alvolor.model.Property
import com.alvolor.model.PropertyUnit
import com.alvolor.repository.Repository
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class PropertyEditViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast throws if the Application is not a MyPropertiesApplication.
     */
    private val repository: Repository = (application as MyPropertiesApplication).repository

    private val _name = MutableStateFlow("")
    val name: StateFlow<String> = _name.asStateFlow()

    private val _linkMap = MutableStateFlow("")
    val linkMap: StateFlow<String> = _linkMap.asStateFlow()

    /**
     * This is kept as text so the field can be empty while typing. save reads empty text as 0.
     */
    private val _unitCount = MutableStateFlow("1")
    val unitCount: StateFlow<String> = _unitCount.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _saved = MutableStateFlow(false)
    val saved: StateFlow<Boolean> = _saved.asStateFlow()

    private val _savedPropertyId = MutableStateFlow<UUID?>(null)
    val savedPropertyId: StateFlow<UUID?> = _savedPropertyId.asStateFlow()

    /**
     * A null id means a new property, so the defaults stay. An unknown id leaves the fields
     * unchanged. The unit count is never loaded.
     */
    fun load(propertyId: UUID?) {
        if (propertyId == null) return
        viewModelScope.launch {
            val property = repository.getPropertyById(propertyId)
            if (property != null) {
                _name.value = property.name
                _linkMap.value = property.linkMap ?: ""
            }
        }
    }

    fun setName(value: String) { _name.value = value }
    fun setLinkMap(value: String) { _linkMap.value = value }
    fun setUnitCount(value: String) {
        // Numeric only
        val digits = value.filter { it.isDigit() }
        // For example, "1a23 4" becomes "1234" and then "123", so the value is at most 999 before
        // save checks it against MAX_UNITS.
        _unitCount.value = digits.take(3) // max 3 digits
    }

    fun consumeError() { _error.value = null }

    fun save(existingId: UUID?) {
        val trimmedName = _name.value.trim()
        if (trimmedName.isEmpty()) {
            _error.value = "اسم العقار مطلوب"
            return
        }
        // Empty text gives 0, which means no units. A negative value cannot occur because only
        // digits get through.
        val unitCount = _unitCount.value.toIntOrNull() ?: 0
        if (unitCount < 0 || unitCount > MAX_UNITS) {
            _error.value = "عدد الوحدات يجب أن يكون بين 0 و 500"
            return
        }

        viewModelScope.launch {
            runCatching {
                val now = Instant.now().toString()
                val normalizedLink = _linkMap.value.trim().takeIf { it.isNotEmpty() }

                if (existingId != null) {
                    // If the id is no longer stored, a fresh Property with that id is built and
                    // still passed to updateProperty.
                    val existing = repository.getPropertyById(existingId) ?: Property(
                        id = existingId,
                        name = trimmedName,
                        createdAt = now,
                        updatedAt = now
                    )
                    val updated = existing.copy(
                        name = trimmedName,
                        linkMap = normalizedLink,
                        updatedAt = now
                    )
                    repository.updateProperty(updated)
                } else {
                    val property = Property(
                        name = trimmedName,
                        linkMap = normalizedLink,
                        createdAt = now,
                        updatedAt = now
                    )
                    repository.insertProperty(property)
                    // This is set before the units are inserted. If a unit insert throws, the id
                    // stays set while error is reported and saved stays false.
                    _savedPropertyId.value = property.id

                    // Bulk create units
                    for (i in 1..unitCount) {
                        val unit = PropertyUnit(
                            id = UUID.randomUUID(),
                            idProperty = property.id,
                            unitName = "وحدة $i"
                        )
                        repository.insertUnit(unit)
                    }
                }
            }.onSuccess {
                _saved.value = true
                // Audit log
                viewModelScope.launch {
                    runCatching {
                        repository.recordAudit(
                            action = if (existingId != null) "update" else "add",
                            entityType = "property",
                            entityName = trimmedName
                        )
                    }
                }
            }.onFailure {
                // Every exception from the block gets this same message. Rows already written are
                // not undone here.
                _error.value = "تعذر الحفظ — حدث خطأ غير متوقع"
            }
        }
    }

    companion object {
        /**
         * The range in the validation message is written out by hand and must match this value.
         */
        private const val MAX_UNITS = 500
    }
}
