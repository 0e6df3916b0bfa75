/*
 * Wraps the Room database's DAOs in one class: most methods pass a single call straight through to
 * a DAO, while the cascade deletes and the backup restore combine many DAO calls. Each of those
 * composite methods runs inside database.withTransaction, so its deletes or inserts and the audit
 * row written by recordAudit commit together or roll back together. recordAudit adds one log row
 * per call and then prunes the log. Metadata and sync state are plain pass-throughs with no audit.
 */
package com.alvolor.repository

import androidx.room.withTransaction
import com.alvolor.database.AppDatabase
import com.alvolor.model.AuditEntry
import com.alvolor.model.Contract
import com.alvolor.model.Document
import com.alvolor.model.Expense
import com.alvolor.model.Metadata
import com.alvolor.model.Payment
import com.alvolor.model.Property
import com.alvolor.model.PropertyUnit
import com.alvolor.model.SyncState
import java.time.Instant
import java.util.UUID

/**
 * Holds no state of its own; every read and write goes through the injected AppDatabase, so two
 * instances over the same database see the same data.
 */
class Repository(private val database: AppDatabase) {

    // Properties
    suspend fun getAllProperties() = database.propertyDao().getAllProperties()
    suspend fun getPropertyById(id: UUID) = database.propertyDao().getPropertyById(id)
    suspend fun insertProperty(property: Property) = database.propertyDao().insertProperty(property)
    suspend fun updateProperty(property: Property) = database.propertyDao().updateProperty(property)
    /**
     * Removes only the property row, with no audit entry; units, contracts, payments, expenses and
     * documents tied to it stay unless deletePropertyCascade is used.
     */
    suspend fun deleteProperty(property: Property) = database.propertyDao().deleteProperty(property)

    // Units
    suspend fun getAllUnits() = database.unitDao().getAllUnits()
    suspend fun getUnitsByProperty(propertyId: UUID) = database.unitDao().getUnitsByProperty(propertyId)
    suspend fun getUnitById(id: UUID) = database.unitDao().getUnitById(id)
    suspend fun insertUnit(unit: PropertyUnit) = database.unitDao().insertUnit(unit)
    suspend fun updateUnit(unit: PropertyUnit) = database.unitDao().updateUnit(unit)
    /**
     * Unlike deleteUnitCascade, this leaves the unit's contracts, payments, expenses and documents
     * in place and writes no audit row.
     */
    suspend fun deleteUnit(unit: PropertyUnit) = database.unitDao().deleteUnit(unit)

    // Contracts
    suspend fun getAllContracts() = database.contractDao().getAllContracts()
    suspend fun getContractsByUnit(unitId: UUID) = database.contractDao().getContractsByUnit(unitId)
    suspend fun getContractById(id: UUID) = database.contractDao().getContractById(id)
    suspend fun insertContract(contract: Contract) = database.contractDao().insertContract(contract)
    suspend fun updateContract(contract: Contract) = database.contractDao().updateContract(contract)
    /**
     * Deletes the contract row alone; its payments and documents are removed only through
     * deleteContractCascade.
     */
    suspend fun deleteContract(contract: Contract) = database.contractDao().deleteContract(contract)

    // Payments
    suspend fun getAllPayments() = database.paymentDao().getAllPayments()
    suspend fun getPaymentsByContract(contractId: UUID) = database.paymentDao().getPaymentsByContract(contractId)
    suspend fun getPaymentById(id: UUID) = database.paymentDao().getPaymentById(id)
    suspend fun insertPayment(payment: Payment) = database.paymentDao().insertPayment(payment)
    suspend fun updatePayment(payment: Payment) = database.paymentDao().updatePayment(payment)
    suspend fun deletePayment(payment: Payment) = database.paymentDao().deletePayment(payment)

    // Expenses
    suspend fun getAllExpenses() = database.expenseDao().getAllExpenses()
    suspend fun getExpensesByProperty(propertyId: UUID) = database.expenseDao().getExpensesByProperty(propertyId)
    suspend fun getExpensesByUnit(unitId: UUID) = database.expenseDao().getExpensesByUnit(unitId)
    suspend fun getExpenseById(id: UUID) = database.expenseDao().getExpenseById(id)
    suspend fun insertExpense(expense: Expense) = database.expenseDao().insertExpense(expense)
    suspend fun updateExpense(expense: Expense) = database.expenseDao().updateExpense(expense)
    suspend fun deleteExpense(expense: Expense) = database.expenseDao().deleteExpense(expense)

    // Documents
    suspend fun getAllDocuments() = database.documentDao().getAllDocuments()
    suspend fun getDocumentsByProperty(propertyId: UUID) = database.documentDao().getDocumentsByProperty(propertyId)
    suspend fun getDocumentsByContract(contractId: UUID) = database.documentDao().getDocumentsByContract(contractId)
    suspend fun getDocumentsByExpense(expenseId: UUID) = database.documentDao().getDocumentsByExpense(expenseId)
    suspend fun getDocumentById(id: UUID) = database.documentDao().getDocumentById(id)
    suspend fun insertDocument(document: Document) = database.documentDao().insertDocument(document)
    suspend fun updateDocument(document: Document) = database.documentDao().updateDocument(document)
    suspend fun deleteDocument(document: Document) = database.documentDao().deleteDocument(document)

    // Metadata
    suspend fun getMetadata() = database.metadataDao().getMetadata()
    suspend fun insertMetadata(metadata: Metadata) = database.metadataDao().insertMetadata(metadata)
    suspend fun updateMetadata(metadata: Metadata) = database.metadataDao().updateMetadata(metadata)

    // Cascading deletes (manual)
    suspend fun deletePropertyCascade(property: Property) = database.withTransaction {
        // The units are read before the next line deletes them; after that delete this query would
        // return nothing and the contract IDs could not be collected.
        val units = database.unitDao().getUnitsByProperty(property.id)
        database.unitDao().deleteUnitsByProperty(property.id)
        // With no units there are no contracts to find, so the contract DAO is never called with
        // an empty ID list.
        if (units.isNotEmpty()) {
            val unitIds = units.map { it.id }
            // Payments are removed per contract while the contracts still exist, and only then are
            // the contracts themselves deleted.
            database.contractDao().getContractsByUnitIds(unitIds).forEach { contract ->
                database.paymentDao().deletePaymentsByContract(contract.id)
            }
            database.contractDao().deleteContractsByUnitIds(unitIds)
        }
        database.expenseDao().deleteExpensesByProperty(property.id)
        database.documentDao().deleteDocumentsByProperty(property.id)
        database.propertyDao().deleteProperty(property)
        // Because this runs inside the transaction, a cascade that throws part-way leaves neither
        // the deletions nor the audit row behind.
        recordAudit("delete", "property", property.name)
    }

    /**
     * Removes a unit with its contracts, their payments and documents, and the unit's expenses and
     * their documents, as one transaction.
     */
    suspend fun deleteUnitCascade(unit: PropertyUnit) = database.withTransaction {
        val contracts = database.contractDao().getContractsByUnit(unit.id)
        contracts.forEach { c ->
            database.paymentDao().deletePaymentsByContract(c.id)
            database.documentDao().deleteDocumentsByContract(c.id)
        }
        // Reuses the list-based delete with a one-element list holding this unit's ID.
        database.contractDao().deleteContractsByUnitIds(listOf(unit.id))
        // Delete documents attached to unit's expenses before deleting the expenses
        database.expenseDao().getExpensesByUnit(unit.id).forEach { e ->
            database.documentDao().deleteDocumentsByExpense(e.id)
        }
        database.expenseDao().deleteExpensesByUnit(unit.id)
        database.unitDao().deleteUnit(unit)
        // The log stores the unit's name, not its ID, so entries stay readable after the row is
        // gone.
        recordAudit("delete", "unit", unit.unitName)
    }

    /**
     * Payments and documents go before the contract row, and the tenant name is logged as the
     * entity name.
     */
    suspend fun deleteContractCascade(contract: Contract) = database.withTransaction {
        database.paymentDao().deletePaymentsByContract(contract.id)
        database.documentDao().deleteDocumentsByContract(contract.id)
        database.contractDao().deleteContract(contract)
        recordAudit("delete", "contract", contract.tenantName)
    }

    // Sync state
    suspend fun getSyncState() = database.syncStateDao().getSyncState()
    /**
     * Saving always goes through the DAO's insert method; this class has no separate update path
     * for sync state.
     */
    suspend fun saveSyncState(state: SyncState) = database.syncStateDao().insertSyncState(state)

    // Audit log
    suspend fun recordAudit(action: String, entityType: String, entityName: String = "") {
        // The timestamp is Instant.now() as ISO-8601 UTC text, which sorts in time order as plain
        // strings.
        database.auditDao().insert(
            AuditEntry(
                action = action,
                entityType = entityType,
                entityName = entityName,
                timestamp = Instant.now().toString()
            )
        )
        // Keep only the most recent 100 entries
        database.auditDao().prune(100)
    }
    /**
     * Defaults to the 50 newest entries.
     */
    suspend fun getRecentAudits(limit: Int = 50) = database.auditDao().getRecent(limit)

    /**
     * Replaces the entire local dataset atomically with data restored from a backup.
     * Local file paths of documents that already exist on this device are carried over,
     * since clearAll drops them along with the tables below.
     */
    suspend fun replaceAll(
        properties: List<Property>,
        units: List<PropertyUnit>,
        contracts: List<Contract>,
        expenses: List<Expense>,
        documents: List<Document>,
        payments: List<Payment>
    ) = database.withTransaction {
        // Snapshot existing local paths before wiping tables
        val existingPaths: Map<UUID, String> = database.documentDao().getAllDocuments()
            .mapNotNull { doc -> doc.localPath?.let { doc.id to it } }
            .toMap()
        // All six tables are emptied before any insert, so no row from the old dataset survives
        // beside the restored one.
        database.propertyDao().clearAll()
        database.unitDao().clearAll()
        database.contractDao().clearAll()
        database.expenseDao().clearAll()
        database.documentDao().clearAll()
        database.paymentDao().clearAll()
        // Inserts run in the order properties, units, contracts, expenses, documents, payments,
        // the same list order the caller supplied within each table.
        properties.forEach { database.propertyDao().insertProperty(it) }
        units.forEach { database.unitDao().insertUnit(it) }
        contracts.forEach { database.contractDao().insertContract(it) }
        expenses.forEach { database.expenseDao().insertExpense(it) }
        // Example: the device had document X with a local path and document Y without one; backup
        // rows for X get that path copied in, while Y and any new document keep the localPath from
        // the backup row as given.
        documents.forEach { doc ->
            // Restore previously-downloaded path if this document already exists on this device
            val restoredPath = existingPaths[doc.id]
            database.documentDao().insertDocument(
                if (restoredPath != null) doc.copy(localPath = restoredPath) else doc
            )
        }
        payments.forEach { database.paymentDao().insertPayment(it) }
        // Logged with a fixed label as the entity name, inside the same transaction as the
        // restore.
        recordAudit("restore", "backup", "استرجاع من نسخة Excel")
    }
}
