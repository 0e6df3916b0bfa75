/*
 * Tests the Excel backup of all data, kept in a folder the storage manager points at.
 * FolderDocumentsProvider serves as that folder, and the saved file is read back with Apache POI.
 * fill() writes one of each kind of record in a single transaction, and snapshot() turns the
 * tables into sets that can be compared. Tests save, change or empty the data, restore through the
 * More tab's buttons and compare snapshots. Others cover a missing folder or file, skipped bad
 * rows, archive rotation and the save that follows an edit.
 */
package com.alvolor.sync

import android.Manifest
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.alvolor.MainActivity
import com.alvolor.MyPropertiesApplication
import com.alvolor.forgetEarlierApplication
import com.alvolor.waitForText
import com.alvolor.write
import com.alvolor.model.Contract
import com.alvolor.model.Document
import com.alvolor.model.Expense
import com.alvolor.model.ExpenseCategory
import com.alvolor.model.Payment
import com.alvolor.model.PaymentFrequency
import com.alvolor.model.PaymentMethod
import com.alvolor.model.Property
import com.alvolor.model.PropertyUnit
import com.alvolor.stubs.FolderDocumentsProvider
import com.alvolor.stubs.LegacyQueryShadow
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Runs with an Arabic locale on a 400×720 dp screen, with LegacyQueryShadow installed.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ar-w400dp-h720dp", shadows = [LegacyQueryShadow::class])
class BackupRestoreTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<MyPropertiesApplication>()
    private val repo = app.repository
    /**
     * Registered per test instance; its folder and treeUri back every save and restore below.
     */
    private val saf = FolderDocumentsProvider.register()
    private var scenario: ActivityScenario<MainActivity>? = null

    /** A scenario left open keeps its work going into the next test. */
    @After fun close() { scenario?.close() }

    /** Data of every kind; returns the one contract that has no payments. */
    private fun fill(): Contract = app.write {
        // Two properties, one with a map link and one whose name contains a slash.
        val p = Property(name = "عمارة النخيل", linkMap = "https://maps.example/1", createdAt = "2024-01-01T08:00:00Z", updatedAt = "2024-02-01T08:00:00Z")
        val q = Property(name = "فيلا/الورود", createdAt = "2024-03-01T08:00:00Z", updatedAt = "2024-03-02T08:00:00Z")
        repo.insertProperty(p); repo.insertProperty(q)
        // Notes are set only on units 0 and 2, so both null and set notes must survive the round
        // trip.
        val units = (0..3).map { PropertyUnit(idProperty = p.id, unitName = "شقة $it", notes = "دور $it".takeIf { _ -> it % 2 == 0 }) }
        (units + PropertyUnit(idProperty = q.id, unitName = "ملحق")).forEach { repo.insertUnit(it) }
        // One contract per payment method, on unit i with frequency i. Optional fields are null at
        // some indexes, and rent 12000 + 500.5·i (12500.5 for i = 1) checks that fractions
        // survive.
        val contracts = PaymentMethod.entries.mapIndexed { i, m ->
            Contract(idUnit = units[i].id, tenantName = "مستأجر $i", tenantPhone = "050000000$i".takeIf { i < 3 },
                tenantIdNumber = "100000000$i", ejarContractNumber = "EJ-$i".takeIf { i > 0 }, rentAmount = 12000.0 + i * 500.5,
                paymentMethod = m, paymentFrequency = PaymentFrequency.entries[i], startDate = "2025-0${i + 1}-01",
                endDate = "2026-0${i + 1}-01", notes = "ملاحظة $i".takeIf { i != 1 })
        }
        contracts.forEach { repo.insertContract(it) }
        // Every contract except the last gets a payment, which is why fill() returns that one;
        // only the first payment has notes.
        contracts.dropLast(1).forEach { repo.insertPayment(Payment(idContract = it.id, amount = 1000.0, date = "2025-06-01", notes = "دفعة".takeIf { _ -> it == contracts[0] })) }
        // One expense per category; the first has no unit and belongs to the property alone.
        val expenses = ExpenseCategory.entries.mapIndexed { i, c ->
            Expense(idProperty = p.id, idUnit = units[i].id.takeIf { i > 0 }, date = "2025-03-0${i + 1}", amount = 150.0 + i,
                category = c, notes = "مصروف $i".takeIf { i % 2 == 0 })
        }
        expenses.forEach { repo.insertExpense(it) }
        // One document per kind of parent: the contract's has a local path and the expense's has
        // none.
        repo.insertDocument(Document(idProperty = p.id, idContract = contracts[0].id, driveFileId = "", fileName = "عقد.pdf",
            mimeType = "application/pdf", createdAt = "2025-01-02T10:00:00Z", localPath = "/data/docs/a.pdf"))
        repo.insertDocument(Document(idProperty = p.id, idExpense = expenses[1].id, driveFileId = "", fileName = "فاتورة.jpg",
            mimeType = "image/jpeg", createdAt = "2025-03-02T10:00:00Z"))
        contracts.last()
    }

    /** All data, with each property's id (new on every restore) replaced by one made from its name. */
    private fun snapshot(): List<Set<Any>> = runBlocking {
        // Maps each property id to a UUID made from the property's name, so equal names give equal
        // ids across a restore; names must therefore be distinct.
        val key = repo.getAllProperties().associate { it.id to UUID.nameUUIDFromBytes(it.name.toByteArray()) }
        // Only property ids and the references to them are rewritten. Every other id is compared
        // as stored, so it must come back unchanged, and sets ignore row order.
        listOf(repo.getAllProperties().map { it.copy(id = key.getValue(it.id)) }.toSet(),
            repo.getAllUnits().map { it.copy(idProperty = key.getValue(it.idProperty)) }.toSet(),
            repo.getAllContracts().toSet(), repo.getAllPayments().toSet(),
            repo.getAllExpenses().map { it.copy(idProperty = key.getValue(it.idProperty)) }.toSet(),
            repo.getAllDocuments().map { it.copy(idProperty = key.getValue(it.idProperty)) }.toSet())
    }

    /**
     * Runs through write, so the call returns only after Room has told the app of the change.
     */
    private fun emptyDatabase() = app.write { repo.replaceAll(listOf(), listOf(), listOf(), listOf(), listOf(), listOf()) }

    /** Opens the app past onboarding, on the more tab. */
    private fun openMoreTab(withFolder: Boolean = true) {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app.storageManager.markOnboardingDone()
        // setFolder must report true for the provider's tree, or the test stops here.
        if (withFolder) assertEquals(true, app.storageManager.setFolder(saf.treeUri))
        // Cleared right before the launch so this activity's view models use this test's app.
        forgetEarlierApplication()
        // Kept in the field so the @After hook can close it.
        scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("المزيد").performClick()
    }

    /**
     * Allows 15 seconds, since saves and restores finish off the main thread.
     */
    private fun shows(text: String) = rule.waitForText(text, 15_000)

    /**
     * Two taps: the restore button, then its confirmation.
     */
    private fun restore() {
        rule.onNodeWithText("استعادة آخر ملف محفوظ").performClick()
        rule.onNodeWithText("نعم، استعادة").performClick()
    }

    @Test
    fun saveThenRestoreIntoEmptiedDatabaseGivesEveryRecordBack() {
        fill()
        // Names that differ only in letter case get sheets of their own.
        app.write { listOf("Villa", "villa").forEach { repo.insertProperty(Property(name = it, createdAt = "2024-04-01", updatedAt = "2024-04-01")) } }
        // Taken before the app is opened, as the reference the restored data must equal.
        val before = snapshot()
        openMoreTab()
        rule.onNodeWithText("حفظ الآن").performClick()
        shows("تم حفظ نسخة Excel بنجاح")
        // Emptied with no folder chosen, as on a new phone, so no save writes the empty data over the file.
        app.storageManager.clearFolder()
        emptyDatabase()
        // The folder is chosen again only after the emptied data has settled, so the restore can
        // find the saved file.
        app.storageManager.setFolder(saf.treeUri)
        restore()
        shows("تم استرجاع البيانات من النسخة")
        // Every table must match, including the two properties whose names differ only in case.
        assertEquals(before, snapshot())
    }

    @Test
    fun saveWithNoFolderChosenSaysSo() {
        // No folder is chosen, so saving has nowhere to write.
        openMoreTab(withFolder = false)
        rule.onNodeWithText("حفظ الآن").performClick()
        shows("لم يتم اختيار مكان الحفظ بعد")
    }

    @Test
    fun restoreWithNoBackupFileGivesItsErrorAndKeepsData() {
        fill()
        val before = snapshot()
        openMoreTab()
        restore()
        // The error names the file that was expected, MyProperties.xlsx.
        shows("لا يوجد ملف «MyProperties.xlsx» في المجلد المختار")
        // A failed restore leaves every table as it was.
        assertEquals(before, snapshot())
    }

    @Test
    fun contractRowOnUnknownUnitAndPaymentRowWithBadIdAreSkippedAndCounted() {
        val lone = fill()
        val paid = runBlocking { repo.getAllPayments().first() }
        val before = snapshot()
        openMoreTab()
        // Saves through the sync manager directly, then edits the resulting file with POI.
        runBlocking { app.syncManager.saveNow() }
        val file = File(saf.folder, SyncManager.FILE_NAME)
        XSSFWorkbook(file.inputStream()).use { wb ->
            wb.forEach { sheet -> sheet.forEach { row ->
                if (row.getCell(0)?.stringCellValue == lone.id.toString()) row.getCell(1).setCellValue(UUID.randomUUID().toString())
                // The payment's id cell becomes "?", so that row is dropped as well.
                if (row.getCell(0)?.stringCellValue == paid.id.toString()) row.getCell(0).setCellValue("?")
            } }
            // Written back over the same file before restoring.
            file.outputStream().use { wb.write(it) }
        }
        restore()
        // Both damaged rows are counted in the message.
        shows("تم تخطي 2 صفًا تالفًا")
        // Expected: the snapshot without the lone contract (set 2) and the edited payment (set 3).
        // The lone contract has no payments, so dropping it takes nothing else with it.
        assertEquals(before.mapIndexed { i, set -> when (i) { 2 -> set - lone; 3 -> set - paid; else -> set } }, snapshot())
    }

    @Test
    fun seventhSaveLeavesFiveArchivesAndTheActiveFile() {
        app.write { repo.insertProperty(Property(name = "عقار", createdAt = "2024-01-01", updatedAt = "2024-01-01")) }
        app.storageManager.setFolder(saf.treeUri)
        // Each of the seven saves must return a default Success.
        repeat(7) { assertEquals(SyncResult.Success(), runBlocking { app.syncManager.saveNow() }) }
        val names = saf.folder.list()!!.toList()
        // Six files in all: five archives named with the MyProperties- prefix, plus the active
        // file.
        assertEquals(6, names.size)
        assertEquals(5, names.count { it.startsWith("MyProperties-") })
        assert(SyncManager.FILE_NAME in names)
    }

    @Test
    fun aPropertyAddedWithAFolderChosenIsSavedWithoutPressingSave() {
        openMoreTab()
        // Goes to the home tab to add a property through its form.
        rule.onNodeWithText("الرئيسية").performClick()
        shows("+ عقار جديد")
        rule.onNodeWithText("+ عقار جديد").performClick()
        shows("اسم العقار")
        // Targets the editable field carrying that label, not the label text alone.
        rule.onNode(hasSetTextAction() and hasText("اسم العقار")).performTextReplacement("عمارة الياسمين")
        // No save is pressed after this; the file must update on its own because a folder is
        // chosen.
        rule.onNodeWithText("حفظ").performClick()
        val file = File(saf.folder, SyncManager.FILE_NAME)
        // Polls the file until some cell in any sheet holds the new name.
        rule.waitUntil(15_000) {
            // A save still writing the file leaves it unreadable for a moment.
            runCatching { XSSFWorkbook(file.inputStream()).use { wb -> wb.any { it.any { row -> row.any { c -> c.toString() == "عمارة الياسمين" } } } } }
                .getOrDefault(false)
        }
    }
}
