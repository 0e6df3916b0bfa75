/*
 * Holds the editable fields of one expense form as observable state, fills them from the
 * repository when an existing expense is loaded, and validates and stores them on save. The UI
 * updates the fields through the setters or loadForEdit, then calls save. save checks the amount
 * and date at once and stops with an error message if either is bad. Otherwise it writes the
 * expense in a coroutine, sets saved to true, and starts a separate audit entry. consumeError
 * clears the message once it has been shown.
 */
package com.alvolor.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alvolor.MyPropertiesApplication
import com.alvolor.model.Expense
import com.alvolor.model.ExpenseCategory
import com.alvolor.repository.Repository
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ExpenseEditViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The application must be a MyPropertiesApplication, or the cast throws when the view model is
     * built.
     */
    private val repository: Repository = (application as MyPropertiesApplication).repository
    /**
     * Starts as today's date in ISO yyyy-MM-dd text, which is the pattern save parses.
     */
    private val _date = MutableStateFlow(LocalDate.now().toString())
    val date: StateFlow<String> = _date.asStateFlow()
    private val _propertyId = MutableStateFlow<UUID?>(null)
    val propertyId: StateFlow<UUID?> = _propertyId.asStateFlow()
    /**
     * Kept as raw text so partial input such as "12." is not lost, and parsed only in save.
     */
    private val _amount = MutableStateFlow("")
    val amount: StateFlow<String> = _amount.asStateFlow()
    private val _category = MutableStateFlow(ExpenseCategory.OTHER)
    val category: StateFlow<ExpenseCategory> = _category.asStateFlow()
    private val _notes = MutableStateFlow("")
    val notes: StateFlow<String> = _notes.asStateFlow()
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()
    private val _saved = MutableStateFlow(false)
    val saved: StateFlow<Boolean> = _saved.asStateFlow()

    /**
     * Loads asynchronously; if no expense matches the id, it returns without changing any field.
     */
    fun loadForEdit(expenseId: UUID) {
        viewModelScope.launch {
            val exp = repository.getExpenseById(expenseId) ?: return@launch
            _propertyId.value = exp.idProperty
            _date.value = exp.date
            _amount.value = exp.amount.toString()
            _category.value = exp.category
            _notes.value = exp.notes ?: ""
        }
    }

    fun setDate(value: String) { _date.value = value }
    fun setAmount(value: String) { _amount.value = value }
    fun setCategory(value: ExpenseCategory) { _category.value = value }
    fun setNotes(value: String) { _notes.value = value }
    fun consumeError() { _error.value = null }

    fun save(propertyId: UUID, expenseId: UUID?) {
        // Surrounding spaces are trimmed, so " 12.5 " passes, while "abc", "0", "-5", "NaN" and
        // "Infinity" are all rejected.
        val amt = _amount.value.trim().toDoubleOrNull()
        if (amt == null || amt.isInfinite() || amt.isNaN() || amt <= 0) {
            _error.value = "أدخل مبلغ المصروف الصحيح"
            return
        }
        // The pattern is strict, so an unpadded month or day fails to parse and yields null.
        val date = runCatching {
            LocalDate.parse(_date.value.trim(), DateTimeFormatter.ofPattern("yyyy-MM-dd"))
        }.getOrNull()
        if (date == null) {
            _error.value = "صيغة التاريخ غير صحيحة (يجب أن تكون yyyy-MM-dd)"
            return
        }
        viewModelScope.launch {
            runCatching {
                // Reuses expenseId when editing and otherwise creates a random id; blank notes are
                // stored as null.
                repository.insertExpense(Expense(
                    id = expenseId ?: UUID.randomUUID(), idProperty = propertyId,
                    date = date.toString(), amount = amt,
                    category = _category.value,
                    notes = _notes.value.trim().ifEmpty { null }
                ))
            }.onSuccess {
                // The audit entry is launched separately, in its own runCatching, so its failure
                // never sets error once saved is true and does not crash the app.
                _saved.value = true
                viewModelScope.launch {
                    val action = if (expenseId != null) "update" else "add"
                    // Amount with trailing zeros and decimal point stripped, followed by the currency suffix
                    val note = "${String.format(Locale.ROOT, "%.2f", amt).trimEnd('0').trimEnd('.')} ر.س"
                    runCatching { repository.recordAudit(action, "expense", note) }
                }
            }.onFailure { _error.value = "تعذر الحفظ — حدث خطأ غير متوقع" }
        }
    }
}
