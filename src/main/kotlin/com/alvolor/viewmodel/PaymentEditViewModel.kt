/*
 * Backs a screen that adds or edits one payment under a rental contract. The load methods fill the
 * state flows from the repository, the setters mirror user input, and save validates that input
 * and writes it. Call loadForNew or loadForEdit first so that contractId and outstanding are
 * filled; save still takes the contract id as an argument. Validation failures go to error, which
 * the UI clears with consumeError. A successful write sets saved to true, and nothing here sets it
 * back.
 */
package com.alvolor.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alvolor.MyPropertiesApplication
import com.alvolor.business.BusinessRules
import com.alvolor.model.Payment
import com.alvolor.repository.Repository
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class PaymentEditViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast requires the app's Application class to be MyPropertiesApplication; any other class
     * makes construction throw ClassCastException.
     */
    private val repository: Repository = (application as MyPropertiesApplication).repository

    /**
     * The amount is kept as raw text so that partial input such as "12." can be shown; it is
     * parsed only in save.
     */
    private val _amount = MutableStateFlow("")
    val amount: StateFlow<String> = _amount.asStateFlow()

    private val _contractId = MutableStateFlow<UUID?>(null)
    val contractId: StateFlow<UUID?> = _contractId.asStateFlow()

    /**
     * Stays null until a contract loads, then holds what BusinessRules.calculateOutstanding
     * returns for the contract and its stored payments.
     */
    private val _outstanding = MutableStateFlow<Double?>(null)
    val outstanding: StateFlow<Double?> = _outstanding.asStateFlow()

    /**
     * LocalDate.toString gives the same yyyy-MM-dd form that save parses.
     */
    private val _date = MutableStateFlow(LocalDate.now().toString())
    val date: StateFlow<String> = _date.asStateFlow()

    private val _notes = MutableStateFlow("")
    val notes: StateFlow<String> = _notes.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _saved = MutableStateFlow(false)
    val saved: StateFlow<Boolean> = _saved.asStateFlow()

    /**
     * contractId is set before the coroutine starts, so the UI sees it at once; if the contract is
     * not found, amount and outstanding keep their prior values.
     */
    fun loadForNew(contractId: UUID) {
        _contractId.value = contractId
        viewModelScope.launch {
            val contract = repository.getContractById(contractId) ?: return@launch
            // A new payment starts at the contract's rent amount.
            _amount.value = contract.rentAmount.toString()
            val payments = repository.getPaymentsByContract(contractId)
            _outstanding.value = BusinessRules.calculateOutstanding(contract, payments)
        }
    }

    /**
     * If no payment matches the id, the coroutine returns early and every field keeps its prior
     * value.
     */
    fun loadForEdit(paymentId: UUID) {
        viewModelScope.launch {
            val payment = repository.getPaymentById(paymentId) ?: return@launch
            _contractId.value = payment.idContract
            _amount.value = payment.amount.toString()
            _date.value = payment.date
            _notes.value = payment.notes ?: ""
            // The form is already filled, and a missing contract only leaves outstanding null.
            val contract = repository.getContractById(payment.idContract) ?: return@launch
            val payments = repository.getPaymentsByContract(payment.idContract)
            _outstanding.value = BusinessRules.calculateOutstanding(contract, payments)
        }
    }

    fun setAmount(value: String) { _amount.value = value }
    fun setDate(value: String) { _date.value = value }
    fun setNotes(value: String) { _notes.value = value }
    fun consumeError() { _error.value = null }

    /**
     * Amount and date are checked on the caller's thread before any coroutine starts. Each failure
     * sets error and returns without touching the repository.
     */
    fun save(contractId: UUID, paymentId: UUID?) {
        val amountVal = _amount.value.trim().toDoubleOrNull()
            ?: return run { _error.value = "أدخل مبلغ الدفعة الصحيح" }
        if (amountVal.isInfinite() || amountVal.isNaN() || amountVal <= 0.0) {
            _error.value = "أدخل مبلغ الدفعة الصحيح"; return
        }
        val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd")
        // The strict pattern needs a four-digit year and two-digit month and day, so a one-digit
        // month fails to parse and sets the date error.
        val dateVal = runCatching { LocalDate.parse(_date.value.trim(), fmt) }.getOrNull()
            ?: return run { _error.value = "\u0635\u064a\u063a\u0629 \u0627\u0644\u062a\u0627\u0631\u064a\u062e \u063a\u064a\u0631 \u0635\u062d\u064a\u062d\u0629 (\u064a\u062c\u0628 \u0623\u0646 \u062a\u0643\u0648\u0646 yyyy-MM-dd)" }

        viewModelScope.launch {
            // Validate date range against contract
            val contract = repository.getContractById(contractId)
            val minDate = contract?.let { c -> runCatching { LocalDate.parse(c.startDate, fmt) }.getOrNull() }
            val maxDate = contract?.let { c -> runCatching { LocalDate.parse(c.endDate, fmt) }.getOrNull() }
            // Bounds are inclusive, and the check is skipped when the contract is missing or
            // either of its dates fails to parse.
            if (minDate != null && maxDate != null && (dateVal.isBefore(minDate) || dateVal.isAfter(maxDate))) {
                _error.value = "تاريخ الدفعة يجب أن يكون ضمن فترة العقد (${minDate} إلى ${maxDate})"
                return@launch
            }
            val result = runCatching {
                // A new payment gets a fresh id, and an edit reuses its id, so insertPayment
                // serves both.
                val id = paymentId ?: UUID.randomUUID()
                repository.insertPayment(Payment(
                    id = id,
                    idContract = contractId,
                    amount = amountVal,
                    date = dateVal.toString(),
                    notes = _notes.value.trim().takeIf { it.isNotEmpty() }
                ))
            }
            // saved changes only on success; a failed insert leaves it as it was and reports
            // through error instead.
            if (result.isSuccess) {
                _saved.value = true
                // Runs after saved is set, so an audit failure never undoes or blocks the save.
                viewModelScope.launch {
                    val action = if (paymentId != null) "update" else "add"
                    // Two decimals with trailing zeros and the dot dropped, so 1500.50 logs as
                    // "1500.5" and 1500.00 as "1500".
                    runCatching { repository.recordAudit(action, "payment", "${"%.2f".format(Locale.ROOT, amountVal).trimEnd('0').trimEnd('.')} ر.س") }
                }
            }
            // A thrown insert becomes a generic error message instead of ending the coroutine with
            // an exception.
            if (result.isFailure) _error.value = "تعذر الحفظ — حدث خطأ غير متوقع"
        }
    }
}
