/*
 * Exercises the repository against the app's Room database under Robolectric. It checks cascade
 * deletes at three levels, wholesale replacement with document local paths kept, the audit log's
 * cap, and opening a version-4 file through the migrations. Tests build trees of a fixed shape and
 * compare the six table counts from counts().
 */
package com.alvolor.repository

import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.alvolor.MyPropertiesApplication
import com.alvolor.model.Contract
import com.alvolor.model.Document
import com.alvolor.model.Expense
import com.alvolor.model.ExpenseCategory
import com.alvolor.model.Payment
import com.alvolor.model.PaymentFrequency
import com.alvolor.model.PaymentMethod
import com.alvolor.model.Property
import com.alvolor.model.PropertyUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<MyPropertiesApplication>()
    private val repo get() = app.repository

    /** One property with a unit, a contract on it with a payment and a document, and a unit expense with its document. */
    private class Tree(val property: Property, val unit: PropertyUnit, val contract: Contract, val expense: Expense)

    /**
     * Each tree adds one row to every table except documents, which gets two: one on the contract
     * and one on the expense.
     */
    private suspend fun tree(name: String): Tree {
        val p = Property(name = name, createdAt = "2025-01-01", updatedAt = "2025-01-01")
        val u = PropertyUnit(idProperty = p.id, unitName = "$name-1")
        val c = Contract(idUnit = u.id, tenantName = "t-$name", rentAmount = 1000.0, paymentMethod = PaymentMethod.BANK,
            paymentFrequency = PaymentFrequency.MONTHLY, startDate = "2025-01-01", endDate = "2025-12-31")
        val e = Expense(idProperty = p.id, idUnit = u.id, date = "2025-02-01", amount = 50.0, category = ExpenseCategory.PLUMBING)
        repo.insertProperty(p); repo.insertUnit(u); repo.insertContract(c); repo.insertExpense(e)
        repo.insertPayment(Payment(idContract = c.id, amount = 1000.0, date = "2025-01-05"))
        repo.insertDocument(doc(p, contract = c))
        repo.insertDocument(doc(p, expense = e))
        return Tree(p, u, c, e)
    }

    /**
     * Only the parent ids passed in are set, so a document with neither contract nor expense
     * belongs to the property alone.
     */
    private fun doc(p: Property, contract: Contract? = null, expense: Expense? = null, localPath: String? = null) =
        Document(idProperty = p.id, idContract = contract?.id, idExpense = expense?.id, driveFileId = "",
            fileName = "f.pdf", mimeType = "application/pdf", createdAt = "2025-01-01", localPath = localPath)

    /**
     * Counts are in the order properties, units, contracts, payments, expenses, documents, and
     * every expected list below follows that order.
     */
    private suspend fun counts() = listOf(repo.getAllProperties().size, repo.getAllUnits().size, repo.getAllContracts().size,
        repo.getAllPayments().size, repo.getAllExpenses().size, repo.getAllDocuments().size)

    @Test
    fun deletePropertyCascadeRemovesOnlyThatPropertysData() = runBlocking {
        val gone = tree("a")
        tree("b")
        repo.deletePropertyCascade(gone.property)
        // Tree b remains whole: one row in each table plus its two documents.
        assertEquals(listOf(1, 1, 1, 1, 1, 2), counts())
        assertEquals("b", repo.getAllProperties().single().name)
    }

    @Test
    fun deleteUnitCascadeRemovesContractsPaymentsDocumentsAndExpenses() = runBlocking {
        val t = tree("a")
        repo.deleteUnitCascade(t.unit)
        // Only the property survives. The unit takes its contract, payment and expense with it,
        // and both documents go, including the one attached to the expense rather than the
        // contract.
        assertEquals(listOf(1, 0, 0, 0, 0, 0), counts())
    }

    @Test
    fun deleteContractCascadeKeepsTheUnitAndItsExpense() = runBlocking {
        val t = tree("a")
        repo.deleteContractCascade(t.contract)
        // The contract, its payment and its document go; the unit, its expense and the expense's
        // document stay.
        assertEquals(listOf(1, 1, 0, 0, 1, 1), counts())
        assertEquals(t.expense.id, repo.getAllDocuments().single().idExpense)
    }

    @Test
    fun replaceAllSwapsTheDataAndKeepsLocalPaths() = runBlocking {
        val old = tree("old")
        // A third document on the old property with a local path and no contract or expense.
        val kept = doc(old.property, localPath = "/data/kept.pdf")
        repo.insertDocument(kept)
        val p = Property(name = "new", createdAt = "x", updatedAt = "x")
        // Same id as the kept document but pointing at the new property and with no local path, as
        // a row read back from a backup would.
        val restoredDoc = kept.copy(idProperty = p.id, localPath = null)
        // Every table ends up holding only the given lists, so the old tree disappears entirely.
        repo.replaceAll(listOf(p), emptyList(), emptyList(), emptyList(), listOf(restoredDoc), emptyList())
        assertEquals(listOf(1, 0, 0, 0, 0, 1), counts())
        assertEquals("new", repo.getAllProperties().single().name)
        // The path comes back because a row with this id held one before the replace.
        assertEquals("/data/kept.pdf", repo.getDocumentById(kept.id)?.localPath)
        // replaceAll leaves a "restore" audit entry as the newest one.
        assertEquals("restore", repo.getRecentAudits().first().action)
    }

    @Test
    fun auditKeepsTheNewestHundred() = runBlocking {
        // Writes 105 entries, p0 to p104; fetching up to 200 shows that only 100 are kept in
        // storage, not merely returned.
        repeat(105) { repo.recordAudit("add", "property", "p$it") }
        val entries = repo.getRecentAudits(200)
        assertEquals(100, entries.size)
        // Newest first: p104 leads, and the five oldest, p0 to p4, were dropped, so the list ends
        // at p5.
        assertEquals("p104", entries.first().entityName)
        assertEquals("p5", entries.last().entityName)
    }

    @Test
    fun versionFourDatabaseOpensThroughTheMigrationsWithoutOrphans() = runBlocking {
        // Writes the file the app opens, my_properties.db, before this test first uses the
        // repository. Its tables are created from V5_SCHEMA, the rows below are added, and the
        // file is then marked as version 4, so the migrations run when the repository first reads.
        val file = app.getDatabasePath("my_properties.db").also { it.parentFile?.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            V5_SCHEMA.forEach { db.execSQL(it) }
            // Values follow column order: id, name, linkMap, folderDocumentsId, createdAt,
            // updatedAt.
            db.execSQL("INSERT INTO property VALUES ('00000000-0000-0000-0000-000000000001', 'old', NULL, NULL, 'c', 'u')")
            // A unit whose property is gone, with a contract and its payment (a plain connection enforces no foreign keys).
            db.execSQL("INSERT INTO unit VALUES ('00000000-0000-0000-0000-000000000002', '00000000-0000-0000-0000-000000000009', 'orphan', NULL)")
            // An orphan contract on the orphan unit, with fractional rent and no optional fields.
            db.execSQL("INSERT INTO contract VALUES ('00000000-0000-0000-0000-000000000003', '00000000-0000-0000-0000-000000000002', 't', NULL, NULL, NULL, 1000.0, 'BANK', 'MONTHLY', '2025-01-01', '2025-12-31', NULL)")
            // Its payment, so orphan removal must reach two levels down.
            db.execSQL("INSERT INTO payment VALUES ('00000000-0000-0000-0000-000000000004', '00000000-0000-0000-0000-000000000003', 1000.0, '2025-01-05', NULL)")
            // The version is set last, after every row is in.
            db.version = 4
        }
        // After opening, only the property remains: the orphan unit, its contract and its payment
        // are gone.
        assertEquals(listOf(1, 0, 0, 0, 0, 0), counts())
        assertEquals("old", repo.getAllProperties().single().name)
        // V5_SCHEMA has no audit table, so recording works only because opening the file created
        // one.
        repo.recordAudit("add", "unit", "u1")
        assertEquals("u1", repo.getRecentAudits().single().entityName)
        // The migrated file yields no sync state.
        assertNull(repo.getSyncState())
    }

    private companion object {
        /**
         * Table definitions with their foreign keys and indexes, run one statement at a time by
         * the migration test.
         */
        val V5_SCHEMA = listOf(
            "CREATE TABLE property (id TEXT NOT NULL, name TEXT NOT NULL, linkMap TEXT, folderDocumentsId TEXT, createdAt TEXT NOT NULL, updatedAt TEXT NOT NULL, PRIMARY KEY(id))",
            "CREATE TABLE unit (id TEXT NOT NULL, idProperty TEXT NOT NULL, unitName TEXT NOT NULL, notes TEXT, PRIMARY KEY(id), FOREIGN KEY(idProperty) REFERENCES property(id) ON UPDATE NO ACTION ON DELETE CASCADE)",
            "CREATE INDEX index_unit_idProperty ON unit (idProperty)",
            "CREATE TABLE contract (id TEXT NOT NULL, idUnit TEXT NOT NULL, tenantName TEXT NOT NULL, tenantPhone TEXT, tenantIdNumber TEXT, ejarContractNumber TEXT, rentAmount REAL NOT NULL, paymentMethod TEXT NOT NULL, paymentFrequency TEXT NOT NULL, startDate TEXT NOT NULL, endDate TEXT NOT NULL, notes TEXT, PRIMARY KEY(id), FOREIGN KEY(idUnit) REFERENCES unit(id) ON UPDATE NO ACTION ON DELETE CASCADE)",
            "CREATE INDEX index_contract_idUnit ON contract (idUnit)",
            "CREATE TABLE payment (id TEXT NOT NULL, idContract TEXT NOT NULL, amount REAL NOT NULL, date TEXT NOT NULL, notes TEXT, PRIMARY KEY(id), FOREIGN KEY(idContract) REFERENCES contract(id) ON UPDATE NO ACTION ON DELETE CASCADE)",
            "CREATE INDEX index_payment_idContract ON payment (idContract)",
            "CREATE TABLE expense (id TEXT NOT NULL, idProperty TEXT NOT NULL, idUnit TEXT, date TEXT NOT NULL, amount REAL NOT NULL, category TEXT NOT NULL, notes TEXT, PRIMARY KEY(id), FOREIGN KEY(idProperty) REFERENCES property(id) ON UPDATE NO ACTION ON DELETE CASCADE)",
            "CREATE INDEX index_expense_idProperty ON expense (idProperty)",
            "CREATE TABLE document (id TEXT NOT NULL, idProperty TEXT NOT NULL, idContract TEXT, idExpense TEXT, driveFileId TEXT NOT NULL, fileName TEXT NOT NULL, mimeType TEXT NOT NULL, createdAt TEXT NOT NULL, localPath TEXT, PRIMARY KEY(id), FOREIGN KEY(idProperty) REFERENCES property(id) ON UPDATE NO ACTION ON DELETE CASCADE)",
            "CREATE INDEX index_document_idProperty ON document (idProperty)",
            "CREATE TABLE metadata (id INTEGER NOT NULL, schemaVersion INTEGER NOT NULL, lastModifiedAt TEXT NOT NULL, lastModifiedBy TEXT NOT NULL, PRIMARY KEY(id))",
            "CREATE TABLE sync_state (id INTEGER NOT NULL, lastSyncVersion TEXT NOT NULL, hasLocalChanges INTEGER NOT NULL, hasPendingSync INTEGER NOT NULL, updatedAt TEXT NOT NULL, PRIMARY KEY(id))",
        )
    }
}
