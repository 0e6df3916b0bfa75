package com.alvolor.viewmodel

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alvolor.MyPropertiesApplication
import com.alvolor.business.BusinessRules
import com.alvolor.business.PropertyStats
import com.alvolor.model.Document
import com.alvolor.model.Expense
import com.alvolor.model.Property
import com.alvolor.model.PropertyUnit
import com.alvolor.repository.Repository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.time.Instant
import java.util.UUID

/**
 * ViewModel لشاشة تفاصيل العقار.
 * التسلسل من الأب إلى الابن: عقار -> وحدات -> عقود.
 *
 * يمنع رفع الملفات التي تتجاوز الحد الأقصى للحجم. التحقق يتم قبل النسخ إلى
 * التخزين.
 */
class PropertyDetailViewModel(application: Application) : AndroidViewModel(application) {

    private val repository: Repository = (application as MyPropertiesApplication).repository

    private val _property = MutableStateFlow<Property?>(null)
    val property: StateFlow<Property?> = _property.asStateFlow()

    private val _units = MutableStateFlow<List<PropertyUnit>>(emptyList())
    val units: StateFlow<List<PropertyUnit>> = _units.asStateFlow()

    private val _contracts = MutableStateFlow<List<ContractListItem>>(emptyList())
    val contracts: StateFlow<List<ContractListItem>> = _contracts.asStateFlow()

    private val _expenses = MutableStateFlow<List<Expense>>(emptyList())
    val expenses: StateFlow<List<Expense>> = _expenses.asStateFlow()

    private val _stats = MutableStateFlow(PropertyStats(0, 0, 0))
    val stats: StateFlow<PropertyStats> = _stats.asStateFlow()

    private val _annualIncome = MutableStateFlow(0.0)
    val annualIncome: StateFlow<Double> = _annualIncome.asStateFlow()

    private val _totalExpenses = MutableStateFlow(0.0)
    val totalExpenses: StateFlow<Double> = _totalExpenses.asStateFlow()

    private val _documents = MutableStateFlow<List<Document>>(emptyList())
    val documents: StateFlow<List<Document>> = _documents.asStateFlow()

    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private var currentPropertyId: UUID? = null

    fun load(propertyId: UUID) {
        currentPropertyId = propertyId
        viewModelScope.launch {
            _isLoading.value = true
            val property = repository.getPropertyById(propertyId)
            _property.value = property
            // Clears every list and total so an unknown id shows no data from a previously loaded
            // property.
            if (property == null) {
                _units.value = emptyList(); _contracts.value = emptyList()
                _expenses.value = emptyList(); _stats.value = PropertyStats(0, 0, 0)
                _annualIncome.value = 0.0; _totalExpenses.value = 0.0
                _documents.value = emptyList()
                _isLoading.value = false
                return@launch
            }
            val units = repository.getUnitsByProperty(propertyId)
            val allContracts = repository.getAllContracts()
            val unitNames = units.associate { it.id to it.unitName }
            // Contracts are kept only if their unit belongs to this property. The unit name lookup
            // therefore always finds a name for them.
            val relatedContracts = allContracts.filter { it.idUnit in unitNames.keys }
            _units.value = units
            _contracts.value = relatedContracts.map { ContractListItem(it, unitNames[it.idUnit] ?: "") }
            _expenses.value = repository.getExpensesByProperty(propertyId)
            _stats.value = BusinessRules.calculatePropertyStats(units, allContracts)
            _annualIncome.value = BusinessRules.calculateTotalAnnualIncome(units, allContracts)
            _totalExpenses.value = BusinessRules.calculateTotalExpenses(_expenses.value)
            _documents.value = repository.getDocumentsByProperty(propertyId)
            _isLoading.value = false
        }
    }

    fun deleteProperty() {
        // No reload follows, and state keeps the deleted property until the next load.
        viewModelScope.launch { _property.value?.let { repository.deletePropertyCascade(it) } }
    }

    fun deleteContract(item: ContractListItem) {
        viewModelScope.launch {
            repository.deleteContractCascade(item.contract)
            // Reloads after the cascade delete so units, contracts, stats and income reflect the
            // removal.
            currentPropertyId?.let { load(it) }
        }
    }

    fun deleteExpense(expense: Expense) {
        viewModelScope.launch {
            repository.deleteExpense(expense)
            currentPropertyId?.let { load(it) }
        }
    }

    fun deleteUnit(unit: PropertyUnit) {
        viewModelScope.launch {
            repository.deleteUnitCascade(unit)
            currentPropertyId?.let { load(it) }
        }
    }

    /**
     * يرفع مستنداً مرتبطاً بالعقار الحالي، واختيارياً بمصروف محدد ([expenseId]).
     *
     * يتحقق من حجم الملف قبل النسخ إلى مجلد المستندات الداخلي.
     */
    fun uploadDocument(
        contentUri: Uri,
        expenseId: UUID?
    ) {
        // Does nothing until load() has set a property id.
        val propertyId = currentPropertyId ?: return
        // The read and the copy of up to 25MB run off the main thread.
        viewModelScope.launch(Dispatchers.IO) {
            val appContext: Application = getApplication()
            val docsDir = File(appContext.filesDir, "documents").apply { mkdirs() }
            val displayName = contentUri.lastPathSegment?.substringAfterLast('/') ?: "document"
            // The stored name is a random UUID plus the extension of the display name. For
            // example, "report.docx" gives "<uuid>.docx", and a name with no dot gets ".pdf".
            val targetFile = File(
                docsDir,
                "${UUID.randomUUID()}.${displayName.substringAfterLast('.', "pdf")}"
            )

            val input = runCatching { appContext.contentResolver.openInputStream(contentUri) }.getOrNull()
            if (input == null) {
                _error.value = "تعذر فتح الملف المحدد"
                return@launch
            }
            input.use { stream ->
                // حساب حجم الملف المصدر قبل النسخ
                val sourceSize = runCatching { stream.available().toLong() }.getOrDefault(0L)
                // available() can report less than the real size, and reports 0 when the call
                // fails, so this check only rejects early. copyWithLimit enforces the cap while
                // copying.
                if (sourceSize > MAX_DOCUMENT_SIZE_BYTES) {
                    _error.value = "الملف أكبر من الحد الأقصى المسموح (${MAX_DOCUMENT_SIZE_BYTES / 1048576}MB)"
                    return@launch
                }
                val copyOutcome = runCatching {
                    targetFile.outputStream().use { out -> copyWithLimit(stream, out, MAX_DOCUMENT_SIZE_BYTES) }
                }
                // Any I/O failure while copying removes the target file, so no partial copy stays
                // in the documents folder.
                if (copyOutcome.isFailure) {
                    targetFile.delete()
                    _error.value = "فشل نسخ الملف"
                    return@launch
                }
                // A false result means the copy stopped at the size cap, so the partly written
                // file is deleted and the same size error is shown.
                if (copyOutcome.getOrNull() == false) {
                    targetFile.delete()
                    _error.value = "الملف أكبر من الحد الأقصى المسموح (${MAX_DOCUMENT_SIZE_BYTES / 1048576}MB)"
                    return@launch
                }
            }
            val mimeType = appContext.contentResolver.getType(contentUri) ?: "application/octet-stream"
            repository.insertDocument(
                Document(
                    idProperty = propertyId,
                    idExpense = expenseId,
                    driveFileId = "",
                    fileName = displayName,
                    mimeType = mimeType,
                    createdAt = Instant.now().toString(),
                    localPath = targetFile.absolutePath
                )
            )
            // A successful upload clears any earlier error before refreshing the lists.
            _error.value = null
            load(propertyId)
        }
    }

    fun deleteDocument(document: Document) {
        viewModelScope.launch {
            // The file is removed first, and any failure is ignored so the database record is
            // still deleted.
            document.localPath?.let { runCatching { File(it).delete() } }
            repository.deleteDocument(document)
            currentPropertyId?.let { load(it) }
        }
    }

    fun consumeError() {
        _error.value = null
    }

    /**
     * Copies in chunks and stops as soon as the running total passes the limit. A source of
     * exactly limit bytes is accepted. Returns false before writing the chunk that would cross the
     * limit, so the target file can be partly written when this returns false.
     */
    private fun copyWithLimit(input: InputStream, output: OutputStream, limit: Long): Boolean {
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var total = 0L
        while (true) {
            val read = input.read(buffer)
            if (read < 0) return true
            total += read
            if (total > limit) return false
            output.write(buffer, 0, read)
        }
    }

    companion object {
        /** الحد الأقصى المسموح به لحجم المستند بالبايت (25 ميجابايت). */
        // 26_214_400 is 25 × 1_048_576, so the error message shows "25MB".
        private const val MAX_DOCUMENT_SIZE_BYTES: Long = 26_214_400
    }
}
