/*
 * Holds the form state for creating or editing one unit's rental contract, checks it and writes it
 * through the application's repository. Each field is a private MutableStateFlow exposed
 * read-only. load fills only the unit and property name for a new contract, while loadForEdit
 * copies every field from a stored contract; the setters then change the fields as the user types.
 * save checks the text fields synchronously. In a coroutine it then builds a Contract, rejects it
 * if it overlaps another contract on the same unit, and updates or inserts it, setting saved on
 * success or error on failure; consumeError resets error to null.
 */
package com.alvolor.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alvolor.MyPropertiesApplication
import com.alvolor.business.BusinessRules
import com.alvolor.model.Contract
import com.alvolor.model.PaymentFrequency
import com.alvolor.model.PaymentMethod
import com.alvolor.model.PropertyUnit
import com.alvolor.repository.Repository
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ContractEditViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The cast throws ClassCastException if the running Application is not
     * MyPropertiesApplication.
     */
    private val repository: Repository =
        (application as MyPropertiesApplication).repository

    private val _unit = MutableStateFlow<PropertyUnit?>(null)
    val unit: StateFlow<PropertyUnit?> = _unit.asStateFlow()

    private val _propertyName = MutableStateFlow("")
    val propertyName: StateFlow<String> = _propertyName.asStateFlow()

    private val _tenantName = MutableStateFlow("")
    val tenantName: StateFlow<String> = _tenantName.asStateFlow()

    private val _tenantPhone = MutableStateFlow("")
    val tenantPhone: StateFlow<String> = _tenantPhone.asStateFlow()

    private val _tenantIdNumber = MutableStateFlow("")
    val tenantIdNumber: StateFlow<String> = _tenantIdNumber.asStateFlow()

    private val _ejarNumber = MutableStateFlow("")
    val ejarNumber: StateFlow<String> = _ejarNumber.asStateFlow()

    private val _rentAmount = MutableStateFlow("")
    val rentAmount: StateFlow<String> = _rentAmount.asStateFlow()

    private val _paymentMethod = MutableStateFlow(PaymentMethod.BANK)
    val paymentMethod: StateFlow<PaymentMethod> = _paymentMethod.asStateFlow()

    private val _paymentFrequency = MutableStateFlow(PaymentFrequency.MONTHLY)
    val paymentFrequency: StateFlow<PaymentFrequency> = _paymentFrequency.asStateFlow()

    /**
     * Both defaults are computed once at construction as ISO text (today and one year later), the
     * same yyyy-MM-dd form that save parses.
     */
    private val _startDate = MutableStateFlow(LocalDate.now().toString())
    val startDate: StateFlow<String> = _startDate.asStateFlow()

    private val _endDate = MutableStateFlow(LocalDate.now().plusYears(1).toString())
    val endDate: StateFlow<String> = _endDate.asStateFlow()

    private val _notes = MutableStateFlow("")
    val notes: StateFlow<String> = _notes.asStateFlow()

    /**
     * Null means no message to show; saved only ever goes from false to true in this class.
     */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _saved = MutableStateFlow(false)
    val saved: StateFlow<Boolean> = _saved.asStateFlow()
    // A second tap while a save runs would pass the same overlap check before either insert.
    private var saveJob: Job? = null

    /**
     * Sets only the unit and property name, so the tenant and rent fields keep their current
     * values; an unknown unitId leaves unit null and propertyName unchanged.
     */
    fun load(unitId: UUID) {
        viewModelScope.launch {
            val u = repository.getUnitById(unitId)
            _unit.value = u
            if (u != null) {
                val property = repository.getPropertyById(u.idProperty)
                _propertyName.value = property?.name ?: ""
            }
        }
    }

    fun loadForEdit(contractId: UUID) {
        viewModelScope.launch {
            // An unknown contract id returns silently and leaves every field as it was.
            val contract = repository.getContractById(contractId) ?: return@launch
            val u = repository.getUnitById(contract.idUnit)
            _unit.value = u
            // Falls back to an empty name when either the unit or its property is missing.
            _propertyName.value = u?.let { repository.getPropertyById(it.idProperty)?.name } ?: ""
            _tenantName.value = contract.tenantName
            _tenantPhone.value = contract.tenantPhone ?: ""
            _tenantIdNumber.value = contract.tenantIdNumber ?: ""
            _ejarNumber.value = contract.ejarContractNumber ?: ""
            _rentAmount.value = contract.rentAmount.toString()
            _paymentMethod.value = contract.paymentMethod
            _paymentFrequency.value = contract.paymentFrequency
            _startDate.value = contract.startDate
            _endDate.value = contract.endDate
            _notes.value = contract.notes ?: ""
        }
    }

    fun setTenantName(value: String) { _tenantName.value = value }
    fun setTenantPhone(value: String) { _tenantPhone.value = value }
    fun setTenantIdNumber(value: String) { _tenantIdNumber.value = value }
    fun setEjarNumber(value: String) { _ejarNumber.value = value }
    fun setRentAmount(value: String) { _rentAmount.value = value }
    fun setPaymentMethod(value: PaymentMethod) { _paymentMethod.value = value }
    fun setPaymentFrequency(value: PaymentFrequency) { _paymentFrequency.value = value }
    fun setStartDate(value: String) { _startDate.value = value }
    fun setEndDate(value: String) { _endDate.value = value }
    fun setNotes(value: String) { _notes.value = value }
    fun consumeError() { _error.value = null }

    fun save(unitId: UUID, contractId: UUID?) {
        // Skips the call only while an earlier save coroutine is still running; validation
        // failures below return before any job starts, so they never block a later save.
        if (saveJob?.isActive == true) return
        val name = _tenantName.value.trim()
        if (name.isEmpty()) {
            _error.value = "اسم المستأجر مطلوب"
            return
        }
        // Text with a thousands comma such as "1,500" gives null, "1e400" parses to Infinity and
        // "NaN" parses to NaN, so the next line rejects all three as well as zero and negatives.
        val rent = _rentAmount.value.trim().toDoubleOrNull()
        if (rent == null || rent.isInfinite() || rent.isNaN() || rent <= 0.0) {
            _error.value = "أدخل مبلغ الإيجار الصحيح"
            return
        }
        // MM and dd need two digits, so a single-digit month or day fails; any parse failure
        // becomes null rather than propagating.
        val start = try {
            LocalDate.parse(_startDate.value.trim(), DateTimeFormatter.ofPattern("yyyy-MM-dd"))
        } catch (_: Throwable) { null }
        val end = try {
            LocalDate.parse(_endDate.value.trim(), DateTimeFormatter.ofPattern("yyyy-MM-dd"))
        } catch (_: Throwable) { null }
        if (start == null || end == null) {
            _error.value = "صيغة التاريخ غير صحيحة (يجب أن تكون yyyy-MM-dd)"
            return
        }
        // Only a strictly earlier end is rejected, so an end equal to the start passes.
        if (end.isBefore(start)) {
            _error.value = "تاريخ النهاية يجب أن يكون بعد تاريخ البداية"
            return
        }

        saveJob = viewModelScope.launch {
            try {
                // A null contractId means a new contract with a fresh random id; otherwise the
                // existing id is kept so the update targets the same row.
                val id = contractId ?: UUID.randomUUID()
                val contract = Contract(
                    id = id,
                    idUnit = unitId,
                    tenantName = name,
                    tenantPhone = _tenantPhone.value.trim().takeIf { s -> s.isNotEmpty() },
                    tenantIdNumber = _tenantIdNumber.value.trim().takeIf { s -> s.isNotEmpty() },
                    ejarContractNumber = _ejarNumber.value.trim().takeIf { s -> s.isNotEmpty() },
                    rentAmount = rent,
                    paymentMethod = _paymentMethod.value,
                    paymentFrequency = _paymentFrequency.value,
                    startDate = start.toString(),
                    endDate = end.toString(),
                    notes = _notes.value.trim().takeIf { s -> s.isNotEmpty() }
                )
                // The unit's contracts are read inside the coroutine, right before the write, so
                // the check sees what is stored at that moment.
                val existing = repository.getContractsByUnit(unitId)
                if (BusinessRules.hasOverlappingContracts(contract, existing)) {
                    _error.value = "يوجد عقد آخر متداخل مع هذه الفترة لنفس الوحدة"
                    // Leaves saved false, so the screen stays on the form with the overlap
                    // message.
                    return@launch
                }
                // An update, not a REPLACE insert, which would cascade-delete the contract's payments.
                if (contractId != null) repository.updateContract(contract) else repository.insertContract(contract)
                // Set only after the write returns without throwing.
                _saved.value = true
                // The audit record runs in its own coroutine and runCatching, so a failure there is
                // not caught below, cannot undo saved and does not crash the app.
                viewModelScope.launch {
                    runCatching {
                        repository.recordAudit(
                            action = if (contractId != null) "update" else "add",
                            entityType = "contract",
                            entityName = name
                        )
                    }
                }
            } catch (_: Throwable) {
                // Every failure in building, reading or writing maps to this one generic message,
                // and saved stays false.
                _error.value = "تعذر الحفظ — حدث خطأ غير متوقع"
            }
        }
    }
}
