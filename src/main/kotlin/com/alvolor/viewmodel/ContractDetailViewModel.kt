package com.alvolor.viewmodel

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alvolor.MyPropertiesApplication
import com.alvolor.business.BusinessRules
import com.alvolor.model.Contract
import com.alvolor.model.Document
import com.alvolor.model.Payment
import java.io.File
import java.io.FileOutputStream
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.apache.commons.io.input.BoundedInputStream

class ContractDetailViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = (application as MyPropertiesApplication).repository

    private val _contract = MutableStateFlow<Contract?>(null)
    val contract: StateFlow<Contract?> = _contract.asStateFlow()

    private val _unitName = MutableStateFlow("")
    val unitName: StateFlow<String> = _unitName.asStateFlow()

    private val _propertyName = MutableStateFlow("")
    val propertyName: StateFlow<String> = _propertyName.asStateFlow()

    private val _payments = MutableStateFlow<List<Payment>>(emptyList())
    val payments: StateFlow<List<Payment>> = _payments.asStateFlow()

    private val _documents = MutableStateFlow<List<Document>>(emptyList())
    val documents: StateFlow<List<Document>> = _documents.asStateFlow()

    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private var currentContractId: UUID? = null

    fun load(contractId: UUID) {
        currentContractId = contractId
        viewModelScope.launch {
            _isLoading.value = true
            val c = repository.getContractById(contractId)
            _contract.value = c
            if (c == null) {
                _payments.value = emptyList()
                _documents.value = emptyList()
                _isLoading.value = false
                return@launch
            }
            val unit = repository.getUnitById(c.idUnit)
            _unitName.value = unit?.unitName.orEmpty()
            _propertyName.value = unit?.let { repository.getPropertyById(it.idProperty)?.name }.orEmpty()
            _payments.value = repository.getPaymentsByContract(contractId)
            _documents.value = repository.getDocumentsByContract(contractId)
            _isLoading.value = false
        }
    }

    fun deleteContract() {
        viewModelScope.launch {
            val c = _contract.value ?: return@launch
            repository.deleteContractCascade(c)
        }
    }

    fun deletePayment(payment: Payment) {
        viewModelScope.launch {
            repository.deletePayment(payment)
            currentContractId?.let { load(it) }
        }
    }

    /**
     * يستورد ملفاً مرفقاً بالعقد إلى مجلد مساحة التطبيق الخاصة (filesDir/documents)
     * ويسجّل المسار في جدول documents مرتبطاً بالعقد والعقار.
     */
    fun uploadDocument(contentUri: Uri) {
        val contract = _contract.value ?: return
        // The read and the copy of up to 25MB run off the main thread.
        viewModelScope.launch(Dispatchers.IO) {
            val context = getApplication<Application>()
            val dir = File(context.filesDir, "documents").apply { mkdirs() }
            val originalName = contentUri.lastPathSegment?.substringAfterLast('/') ?: "document"
            val extension = originalName.substringAfterLast('.', "pdf")
            val dest = File(dir, "${UUID.randomUUID()}.$extension")

            val input = runCatching { context.contentResolver.openInputStream(contentUri) }.getOrNull()
                ?: run {
                    _error.value = "تعذر فتح الملف المحدد"
                    return@launch
                }

            // الحد الأقصى لحجم ملف المرفق (25MB)
            val maxBytes = 25L * 1024 * 1024
            input.use { stream ->
                val available = runCatching { stream.available().toLong() }.getOrDefault(0L)
                if (available > maxBytes) {
                    _error.value = "الملف أكبر من الحد الأقصى المسموح (25MB)"
                    return@launch
                }
                // available() can report less than the real size, so the copy stops one byte past
                // the cap and the oversized copy is removed.
                val copyResult = runCatching {
                    FileOutputStream(dest).use { out -> BoundedInputStream(stream, maxBytes + 1).copyTo(out) }
                }
                if (copyResult.isFailure) {
                    dest.delete()
                    _error.value = "فشل نسخ الملف"
                    return@launch
                }
                if (copyResult.getOrThrow() > maxBytes) {
                    dest.delete()
                    _error.value = "الملف أكبر من الحد الأقصى المسموح (25MB)"
                    return@launch
                }
            }

            val mime = context.contentResolver.getType(contentUri) ?: "application/octet-stream"
            val unit = repository.getUnitById(contract.idUnit) ?: return@launch
            val document = Document(
                idProperty = unit.idProperty,
                idContract = contract.id,
                driveFileId = "",
                fileName = originalName,
                mimeType = mime,
                createdAt = Instant.now().toString(),
                localPath = dest.absolutePath
            )
            repository.insertDocument(document)
            _error.value = null
            currentContractId?.let { load(it) }
        }
    }

    fun deleteDocument(document: Document) {
        viewModelScope.launch {
            document.localPath?.let { path ->
                runCatching { File(path).delete() }
            }
            repository.deleteDocument(document)
            currentContractId?.let { load(it) }
        }
    }

    /**
     * ينهي العقد مبكّراً بإنهاء تاريخه عند التاريخ المحدد.
     */
    fun terminateContract(endDate: String): Boolean {
        val c = _contract.value ?: return false
        val newEnd = BusinessRules.parseDateOrNull(endDate.trim())
        val start = BusinessRules.parseDateOrNull(c.startDate)
        val currentEnd = BusinessRules.parseDateOrNull(c.endDate)
        if (newEnd == null) {
            _error.value = "صيغة التاريخ غير صحيحة"
            return false
        }
        if (start != null && newEnd.isBefore(start)) {
            _error.value = "تاريخ الإنهاء يجب أن يكون بعد تاريخ البداية"
            return false
        }
        if (currentEnd != null && newEnd.isAfter(currentEnd)) {
            _error.value = "لا يمكن إنهاء العقد بتاريخ بعد تاريخ نهايته الحالي"
            return false
        }
        viewModelScope.launch {
            repository.updateContract(c.copy(endDate = newEnd.toString()))
            // As on the edit screens, a failed audit write does not crash the app after the update.
            runCatching { repository.recordAudit("terminate", "contract", c.tenantName) }
            currentContractId?.let { load(it) }
        }
        return true
    }

    fun consumeError() {
        _error.value = null
    }
}
