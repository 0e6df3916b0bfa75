/*
 * Holds the state of a contract renewal form as one StateFlow per field, and turns it into a new
 * contract for the same unit. loadForRenew must run first: it sets the source contract and
 * prefills every field, and save returns without doing anything until a source is set. The setters
 * let the screen edit fields in any order. save checks the input on the calling thread, then
 * checks for overlap and inserts inside a coroutine. Results come back through error, which
 * consumeError clears, and through saved, which becomes true once a contract is inserted.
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

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.UUID

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * يُجدّد العقد: ينشئ عقداً جديداً مملوءاً مسبقاً من العقد المصدر ويتحقق من عدم التداخل.
 * لا يحذف/يعدّل العقد الأصلي.
 */
class ContractRenewViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast throws ClassCastException unless the app's Application subclass is
     * MyPropertiesApplication.
     */
    private val repository = (application as MyPropertiesApplication).repository

    /**
     * Stays null until a lookup succeeds, and save uses that null as its signal to do nothing.
     */
    private val _sourceContract = MutableStateFlow<Contract?>(null)
    val sourceContract: StateFlow<Contract?> = _sourceContract.asStateFlow()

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

    private val _startDate = MutableStateFlow("")
    val startDate: StateFlow<String> = _startDate.asStateFlow()
    private val _endDate = MutableStateFlow("")
    val endDate: StateFlow<String> = _endDate.asStateFlow()
    private val _notes = MutableStateFlow("")
    val notes: StateFlow<String> = _notes.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()
    private val _saved = MutableStateFlow(false)
    val saved: StateFlow<Boolean> = _saved.asStateFlow()
    // A second tap while a save runs would pass the same overlap check before either insert.
    private var saveJob: Job? = null

    fun loadForRenew(contractId: UUID) {
        viewModelScope.launch {
            // An unknown id returns early and leaves every field as it was.
            val source = repository.getContractById(contractId) ?: return@launch
            _sourceContract.value = source
            // نسخ مبدئية مُكشوفة للمستخدم ليُعدّلها قبل الحفظ
            _tenantName.value = source.tenantName
            _tenantPhone.value = source.tenantPhone.orEmpty()
            _tenantIdNumber.value = source.tenantIdNumber.orEmpty()
            _ejarNumber.value = source.ejarContractNumber.orEmpty()
            _rentAmount.value = source.rentAmount.toString()
            _paymentMethod.value = source.paymentMethod
            _paymentFrequency.value = source.paymentFrequency
            // تواريخ التجديد المبدئية: من بعد نهاية العقد المصدر بنفس المدة
            val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd")
            val sStart = LocalDate.parse(source.startDate, fmt)
            val sEnd = LocalDate.parse(source.endDate, fmt)
            // A source whose end date comes before its start gives zero days, so the proposed end
            // then equals the proposed start.
            val durationDays = ChronoUnit.DAYS.between(sStart, sEnd).coerceAtLeast(0)
            val newStart = sEnd.plusDays(1)
            // Example: a source ending on day D that spans 30 days proposes day D+1 to day D+31,
            // which keeps the same day count rather than calendar months.
            val newEnd = newStart.plusDays(durationDays)
            // LocalDate.toString writes ISO yyyy-MM-dd for four-digit years, matching the pattern
            // save parses with.
            _startDate.value = newStart.toString()
            _endDate.value = newEnd.toString()
            _notes.value = "تجديد عقد"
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

    fun save() {
        // Before loadForRenew has found a contract, taps are ignored without showing any error.
        val source = _sourceContract.value ?: return
        if (saveJob?.isActive == true) return
        val name = _tenantName.value.trim()
        if (name.isEmpty()) {
            _error.value = "اسم المستأجر مطلوب"
            return
        }
        val rent = _rentAmount.value.trim().toDoubleOrNull()
        if (rent == null || rent.isNaN() || rent.isInfinite() || rent <= 0) {
            _error.value = "أدخل مبلغ الإيجار الصحيح"
            return
        }
        val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd")
        // A parse failure becomes null, so bad dates show the format message instead of throwing.
        val start = runCatching { LocalDate.parse(_startDate.value.trim(), fmt) }.getOrNull()
        val end = runCatching { LocalDate.parse(_endDate.value.trim(), fmt) }.getOrNull()
        if (start == null || end == null) {
            _error.value = "صيغة التاريخ غير صحيحة (يجب أن تكون yyyy-MM-dd)"
            return
        }
        // Equal start and end dates pass, which allows a one-day contract.
        if (end.isBefore(start)) {
            _error.value = "تاريخ النهاية يجب أن يكون بعد تاريخ البداية"
            return
        }
        saveJob = viewModelScope.launch {
            try {
                // Optional fields that are blank after trimming are stored as null rather than as
                // empty strings. The field values are read when the coroutine runs, not when save
                // was called.
                val newContract = Contract(
                    id = UUID.randomUUID(),
                    idUnit = source.idUnit,
                    tenantName = name,
                    tenantPhone = _tenantPhone.value.trim().ifEmpty { null },
                    tenantIdNumber = _tenantIdNumber.value.trim().ifEmpty { null },
                    ejarContractNumber = _ejarNumber.value.trim().ifEmpty { null },
                    rentAmount = rent,
                    paymentMethod = _paymentMethod.value,
                    paymentFrequency = _paymentFrequency.value,
                    startDate = start.toString(),
                    endDate = end.toString(),
                    notes = _notes.value.trim().ifEmpty { null },
                )
                // The overlap check uses the unit's contracts as stored at this moment, which is
                // why saveJob blocks a second save from running at the same time.
                val existing = repository.getContractsByUnit(source.idUnit)
                if (BusinessRules.hasOverlappingContracts(newContract, existing)) {
                    _error.value = "يوجد عقد آخر متداخل مع هذه الفترة لنفس الوحدة"
                    return@launch
                }
                repository.insertContract(newContract)
                // saved is set only after the insert returns, so an insert that throws leaves it
                // false.
                _saved.value = true
                // The audit runs in its own coroutine and runCatching swallows its errors, so a
                // failed audit never turns a completed save into an error.
                viewModelScope.launch { runCatching { repository.recordAudit("renew", "contract", name) } }
            } catch (e: Throwable) {
                // Any failure while fetching, checking or inserting shows one generic message, and
                // the form keeps its values for a retry.
                _error.value = "تعذر الحفظ — حدث خطأ غير متوقع"
            }
        }
    }
}
