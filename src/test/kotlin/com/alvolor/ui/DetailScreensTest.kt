/*
 * Drives the property, unit, contract, payment, expense and document screens end to end under
 * Robolectric. Each test seeds rows through the application's repository, starts MainActivity from
 * the launcher or a deep link, acts through Compose semantics matchers, and then checks both the
 * screen text and the stored rows. View models load and save on coroutines that run only while the
 * main looper is idled, so every step waits through waitText, waitField, rowAction or eventually
 * rather than reading the screen or database at once. Platform dialogs and activity results are
 * answered through Robolectric shadows: pickDate drives the DatePickerDialog and pickFile answers
 * the document picker.
 */
package com.alvolor.ui

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.alvolor.MainActivity
import com.alvolor.MyPropertiesApplication
import com.alvolor.forgetEarlierApplication
import com.alvolor.waitForText
import com.alvolor.model.Contract
import com.alvolor.model.Payment
import com.alvolor.model.PaymentFrequency
import com.alvolor.model.PaymentMethod
import com.alvolor.model.Property
import com.alvolor.model.PropertyUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.LocalDate

/** A tall screen, so the lists need no scrolling (left off where a text field sits in a dialog: robolectric#8460). */
private const val TALL = "w400dp-h2400dp"

/** The detail and edit screens as the app joins them: MainActivity, its navigation, the real view models and database. */
@RunWith(RobolectricTestRunner::class)
class DetailScreensTest {
    /**
     * An empty rule, because launch starts the activity through ActivityScenario rather than
     * through the rule; the rule still finds the activity's Compose hierarchy and idles the main
     * looper.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<MyPropertiesApplication>()
    /**
     * A getter, so each use reads the application's repository at that moment instead of one
     * captured when the test instance was built.
     */
    private val repo get() = app.repository
    /**
     * Every seeded date is relative to this, so the expected day counts and statuses hold on
     * whatever day the suite runs.
     */
    private val today = LocalDate.now()
    private lateinit var scenario: ActivityScenario<MainActivity>

    private val property = Property(name = "عمارة الورود", createdAt = "2025-01-01", updatedAt = "2025-01-01")
    /**
     * Linked to property through its id; seed inserts the property before the unit.
     */
    private val unit = PropertyUnit(idProperty = property.id, unitName = "وحدة 1")

    /**
     * One monthly contract of 1000 on unit, paid by bank, with start and end stored as the ISO
     * text that LocalDate.toString gives.
     */
    private fun contract(start: LocalDate, end: LocalDate, tenant: String = "سالم") = Contract(
        idUnit = unit.id, tenantName = tenant, rentAmount = 1000.0, paymentMethod = PaymentMethod.BANK,
        paymentFrequency = PaymentFrequency.MONTHLY, startDate = start.toString(), endDate = end.toString(),
    )

    /** Stores the property and its unit, then [more]; returns what [more] gives. */
    private fun <T> seed(more: suspend () -> T): T = runBlocking {
        // Blocks the test thread until the rows and whatever more stores are saved, so the screens
        // read them on launch.
        repo.insertProperty(property); repo.insertUnit(unit); more()
    }

    /** Starts the app past onboarding, from the launcher or from a deep link. */
    private fun launch(uri: String? = null) {
        app.storageManager.markOnboardingDone()
        // With no uri, the launcher intent opens the home screen; otherwise an ACTION_VIEW intent
        // carries the deep link, as openContract does with a contract id. setClass sends either
        // one straight to MainActivity.
        val intent = if (uri == null) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        else Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        scenario = ActivityScenario.launch(intent.setClass(app, MainActivity::class.java))
    }

    @Before fun freshViewModelFactory() = forgetEarlierApplication()

    /**
     * Tests that fail before launch leave scenario unset, and reading it then would throw.
     */
    @After fun close() { if (::scenario.isInitialized) scenario.close() }

    /**
     * The contract screen counts as loaded once its edit button text is on screen.
     */
    private fun openContract(c: Contract) { launch("myproperties://contract/${c.id}"); waitText("تعديل العقد") }

    /**
     * Reaches the property screen the way a user does, by tapping its name on the home list.
     */
    private fun openProperty() { launch(); click(property.name); waitText("تعديل العقار") }

    private fun waitText(text: String) = compose.waitForText(text)

    /** Waits for a text field holding [value], i.e. until an edit screen has loaded its row. */
    private fun waitField(value: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction() and hasText(value)).fetchSemanticsNodes().isNotEmpty() }

    // The main looper runs the view models' coroutines only while the rule idles it.
    private fun eventually(check: suspend () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); runBlocking { check() } }

    /**
     * Takes the first of all nodes with this exact text, since a label may appear more than once
     * and onNodeWithText would fail on several matches.
     */
    private fun node(text: String): SemanticsNodeInteraction {
        waitText(text); return compose.onAllNodesWithText(text)[0]
    }

    /**
     * Scrolls first when the node sits in a scrollable container; performScrollTo fails otherwise,
     * and runCatching lets the click go ahead anyway.
     */
    private fun click(text: String) = node(text).apply { runCatching { performScrollTo() } }.performClick()

    /**
     * Finds the editable node whose text includes label, which Compose text fields report
     * alongside their value, and replaces the whole value; two fields with the same label would
     * make onNode fail.
     */
    private fun type(label: String, value: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)

    /** The edit or delete icon on the card whose texts include [title]. */
    private fun rowAction(title: String, action: String) {
        // Matches an icon with that content description whose parent also holds a node with title,
        // so the icon on the right card is chosen among many alike.
        val icon = hasContentDescription(action) and hasParent(hasAnyDescendant(hasText(title)))
        // Cards come from lists loaded on coroutines, so the icon may not exist yet.
        compose.waitUntil(10_000) { compose.onAllNodes(icon).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(icon).performClick()
    }

    /** Hands the activity [file] as the file picker's answer. */
    private fun pickFile(file: File) = scenario.onActivity { a ->
        val request = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        // Delivers a file URI as a successful result, which the app then handles as the picked
        // document.
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /** Taps a date field and picks [date] in the platform picker it opens. */
    private fun pickDate(label: String, date: LocalDate) {
        compose.onNode(hasText(label)).performClick()
        // Idles the main looper so the click's handler shows the dialog before getLatestDialog
        // looks for it.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePickerDialog counts months from 0, so a month value of 3 is passed as 2.
        dialog.updateDate(date.year, date.monthValue - 1, date.dayOfMonth)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idles again so the date callback reaches the screen state before the next step.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test @Config(qualifiers = TALL)
    fun addPropertyWithThreeUnitsShowsThem() {
        launch()
        click("+ عقار جديد")
        type("اسم العقار", "برج النخيل")
        // Asking for 3 units makes the save create numbered units; the test waits for the third
        // and checks the first two.
        type("عدد الوحدات", "3")
        click("حفظ")
        waitText("وحدة 3")
        compose.onNodeWithText("برج النخيل").assertExists()
        listOf("وحدة 1", "وحدة 2").forEach { compose.onNodeWithText(it).assertExists() }
        // Only this property exists, so the whole table holds exactly its 3 units.
        assertEquals(3, runBlocking { repo.getAllUnits() }.size)
    }

    @Test @Config(qualifiers = TALL)
    fun editProperty() {
        seed {}
        openProperty()
        click("تعديل العقار")
        // Typing starts only after the field shows the stored name, i.e. once the edit screen has
        // loaded its row.
        waitField(property.name)
        type("اسم العقار", "عمارة الياسمين")
        click("حفظ")
        // Waits for the stored row to change, then for the property screen to show the new name.
        eventually { repo.getPropertyById(property.id)!!.name == "عمارة الياسمين" }
        waitText("حذف العقار")
        waitText("عمارة الياسمين")
    }

    @Test @Config(qualifiers = TALL)
    fun deletePropertyWithItsContracts() {
        // The seeded contract makes the delete reach through the unit to a contract row.
        seed { repo.insertContract(contract(today, today.plusYears(1))) }
        openProperty()
        click("حذف العقار")
        click("تأكيد")
        // Deleting the property must empty all three tables, not only the property table.
        eventually { repo.getAllProperties().isEmpty() && repo.getAllUnits().isEmpty() && repo.getAllContracts().isEmpty() }
        waitText("لا توجد عقارات")
    }

    @Test @Config(qualifiers = TALL)
    fun addEditAndDeleteAUnit() {
        // c is kept to check that its contract survives the unit's rename.
        val c = seed { contract(today, today.plusMonths(6)).also { repo.insertContract(it) } }
        openProperty()
        click("إضافة وحدة")
        type("اسم الوحدة", "محل 2")
        click("حفظ")
        eventually { repo.getAllUnits().size == 2 }
        // This button on screen marks the property screen as back before the next card is tapped.
        waitText("عقد جديد")
        rowAction("وحدة 1", "تعديل")
        waitField("وحدة 1")
        type("اسم الوحدة", "شقة 1")
        click("حفظ")
        eventually { repo.getUnitById(unit.id)!!.unitName == "شقة 1" }
        // Renaming a unit keeps its contracts.
        assertEquals(listOf(c.id), runBlocking { repo.getContractsByUnit(unit.id) }.map { it.id })
        waitText("عقد جديد")
        // The new unit has no contract, and deleting it must leave only the renamed unit.
        rowAction("محل 2", "حذف")
        click("تأكيد")
        eventually { repo.getAllUnits().map { it.unitName } == listOf("شقة 1") }
    }

    @Test @Config(qualifiers = TALL)
    fun addContractRefusesAnEmptyTenantAndAnOverlap() {
        // The seeded contract runs from one month ago to one month ahead, so a new contract saved
        // without changing its dates is expected to clash with it.
        seed { repo.insertContract(contract(today.minusMonths(1), today.plusMonths(1))) }
        openProperty()
        click("عقد جديد")
        // The first save, with an empty tenant name, must be refused with its message.
        click("حفظ")
        waitText("اسم المستأجر مطلوب")
        type("اسم المستأجر", "نورة")
        type("الإيجار", "2000")
        click("حفظ")
        waitText("يوجد عقد آخر متداخل")
        // Starting the day after the seeded end, one month and one day from now, clears the
        // overlap.
        pickDate("تاريخ البداية", today.plusMonths(1).plusDays(1))
        click("حفظ")
        eventually { repo.getContractsByUnit(unit.id).size == 2 }
        // The contracts header carries the count, here 2.
        waitText("العقود (2)")
    }

    @Test @Config(qualifiers = TALL)
    fun editContractKeepsItsPayments() {
        val c = seed {
            contract(today.minusMonths(2), today.plusMonths(10)).also {
                repo.insertContract(it); repo.insertPayment(Payment(idContract = it.id, amount = 1000.0, date = today.toString()))
            }
        }
        openContract(c)
        click("تعديل العقد")
        // The field shows the Double rent through its toString, so 1000 reads as 1000.0.
        waitField("1000.0")
        type("الإيجار", "1500")
        click("حفظ التعديلات")
        // After the save, the details show the new rent with a thousands separator.
        waitText("1,500 ر.س")
        assertEquals(1500.0, runBlocking { repo.getContractById(c.id) }!!.rentAmount, 0.0)
        // Editing the contract keeps its one payment.
        assertEquals(1, runBlocking { repo.getPaymentsByContract(c.id) }.size)
    }

    @Test @Config(qualifiers = TALL)
    fun renewContractAddsTheNextTerm() {
        val c = seed { contract(today.minusMonths(11), today.plusMonths(1)).also { repo.insertContract(it) } }
        openContract(c)
        click("تجديد العقد")
        waitText("تجديد عقد «سالم»")
        click("حفظ العقد الجديد")
        eventually { repo.getContractsByUnit(unit.id).size == 2 }
        val renewed = runBlocking { repo.getContractsByUnit(unit.id) }.first { it.id != c.id }
        // The next term begins the day after the old end date and keeps the same tenant.
        assertEquals(LocalDate.parse(c.endDate).plusDays(1).toString(), renewed.startDate)
        assertEquals("سالم", renewed.tenantName)
    }

    @Test
    fun terminateContractRefusesADateAfterItsEnd() {
        // end is kept so the refused date can be exactly one day past it.
        val end = today.plusMonths(1)
        val c = seed { contract(today.minusMonths(1), end).also { repo.insertContract(it) } }
        openContract(c)
        click("إنهاء العقد")
        // One day after the current end must be refused.
        pickDate("تاريخ الإنهاء", end.plusDays(1))
        click("إنهاء")
        waitText("لا يمكن إنهاء العقد بتاريخ بعد تاريخ نهايته الحالي")
        // Three days from now lies inside the term, so termination is accepted and moves the end
        // date there.
        pickDate("تاريخ الإنهاء", today.plusDays(3))
        click("إنهاء")
        eventually { repo.getContractById(c.id)!!.endDate == today.plusDays(3).toString() }
        // The details then count the days left from today to the new end: 3.
        waitText("متبقي 3 يوم")
    }

    @Test @Config(qualifiers = TALL)
    fun recordPaymentRefusesADateOutsideTheContract() {
        // A term fixed to the year 2024; the test expects the form's default payment date to lie
        // outside it, so the first save is refused.
        val c = seed { contract(LocalDate.of(2024, 1, 1), LocalDate.of(2024, 12, 31)).also { repo.insertContract(it) } }
        openContract(c)
        // The record-payment action is an icon, found by its content description.
        compose.onNodeWithContentDescription("تسجيل دفعة").performClick()
        // The amount field is prefilled from the rent, shown as 1000.0.
        waitField("1000.0")
        click("حفظ الدفعة")
        waitText("تاريخ الدفعة يجب أن يكون ضمن فترة العقد")
        // A date inside the term lets the same amount save as one payment on that date.
        pickDate("التاريخ", LocalDate.of(2024, 3, 5))
        click("حفظ الدفعة")
        eventually { repo.getAllPayments().map { it.amount to it.date } == listOf(1000.0 to "2024-03-05") }
        waitText("سجل الدفعات (1)")
    }

    @Test @Config(qualifiers = TALL)
    fun editAndDeleteAPayment() {
        val c = seed {
            contract(today.minusMonths(1), today.plusMonths(11)).also {
                // The payment is dated on the contract start, so its card can be found by that
                // date text.
                repo.insertContract(it); repo.insertPayment(Payment(idContract = it.id, amount = 1000.0, date = "${it.startDate}"))
            }
        }
        openContract(c)
        rowAction(c.startDate, "تعديل")
        waitField("1000.0")
        type("المبلغ", "750")
        click("حفظ التعديلات")
        waitText("750 ر.س")
        rowAction(c.startDate, "حذف")
        click("تأكيد")
        waitText("لا توجد دفعات بعد")
        // The list empties on screen first; the row's removal is then awaited in the database.
        eventually { repo.getAllPayments().isEmpty() }
    }

    @Test @Config(qualifiers = TALL)
    fun addEditAndDeleteAnExpense() {
        seed {}
        openProperty()
        // The expenses tab of the property screen is the selectable node with that title.
        compose.onNode(isSelectable() and hasText("المصروفات")).performClick()
        click("إضافة مصروف")
        // An amount of 0 is refused with the message asking for a valid amount.
        type("المبلغ (ر.س)", "0")
        click("حفظ المصروف")
        waitText("أدخل مبلغ المصروف الصحيح")
        type("المبلغ (ر.س)", "250")
        click("حفظ المصروف")
        // The card text joins the category, left at the form's default, and the amount, 250.
        waitText("أخرى — 250 ر.س")
        click("إرفاق فاتورة")
        // The picked file is written to the cache directory before the picker is answered.
        pickFile(File(app.cacheDir, "bill.pdf").apply { writeText("bill") })
        waitText("عرض الفاتورة")
        // The one stored document is tied to the one stored expense through idExpense.
        assertEquals(runBlocking { repo.getAllExpenses() }.single().id, runBlocking { repo.getAllDocuments() }.single().idExpense)
        rowAction("أخرى — 250 ر.س", "تعديل")
        // The field shows the stored Double amount, 250.0.
        waitField("250.0")
        type("المبلغ (ر.س)", "300")
        click("حفظ التعديلات")
        waitText("أخرى — 300 ر.س")
        rowAction("أخرى — 300 ر.س", "حذف")
        click("تأكيد")
        eventually { repo.getAllExpenses().isEmpty() }
    }

    @Test @Config(qualifiers = TALL)
    fun attachOpenAndDeleteAContractDocument() {
        val c = seed { contract(today, today.plusYears(1)).also { repo.insertContract(it) } }
        // Written before the pick so the app has content to copy.
        val picked = File(app.cacheDir, "lease.pdf").apply { writeText("%PDF-1.4") }
        openContract(c)
        click("إرفاق مستند")
        pickFile(picked)
        waitText("lease.pdf")
        // localPath points at the app's own copy, not at the picked file.
        val copy = File(runBlocking { repo.getDocumentsByContract(c.id) }.single().localPath!!)
        // Copies go to filesDir/documents and keep the picked bytes.
        assertEquals(File(app.filesDir, "documents"), copy.parentFile)
        assertEquals("%PDF-1.4", copy.readText())
        click("فتح")
        lateinit var view: Intent
        // Tapping open is expected to start a viewer activity; its intent is read back from the
        // shadow.
        scenario.onActivity { view = shadowOf(it).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The URI comes from the app's FileProvider with a read grant, and reading it through the
        // content resolver yields the copy's contents.
        assertEquals("com.alvolor.fileprovider", view.data!!.authority)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("%PDF-1.4", app.contentResolver.openInputStream(view.data!!)!!.use { it.reader().readText() })
        click("حذف")
        click("تأكيد")
        eventually { repo.getAllDocuments().isEmpty() }
        // Deleting the document also removes the copied file.
        assertFalse(copy.exists())
    }

    @Test @Config(qualifiers = TALL)
    fun attachAndDeleteAPropertyDocument() {
        seed {}
        val picked = File(app.cacheDir, "deed.pdf").apply { writeText("deed") }
        openProperty()
        // The documents tab of the property screen.
        compose.onNode(isSelectable() and hasText("المستندات")).performClick()
        click("إرفاق مستند")
        pickFile(picked)
        waitText("deed.pdf")
        val copy = File(runBlocking { repo.getDocumentsByProperty(property.id) }.single().localPath!!)
        assertEquals("deed", copy.readText())
        click("حذف")
        click("تأكيد")
        eventually { repo.getAllDocuments().isEmpty() }
        // As with contract documents, the copy goes when the row is deleted.
        assertFalse(copy.exists())
    }

    @Test @Config(qualifiers = TALL)
    fun upcomingContractCountsDaysToItsStartAndTheWholeTermIsDue() {
        // A start 10 days away makes the contract upcoming rather than current.
        val start = today.plusDays(10)
        seed {
            // The term runs one year less a day, which is 12 monthly periods.
            contract(start, start.plusYears(1).minusDays(1)).also {
                repo.insertContract(it); repo.insertPayment(Payment(idContract = it.id, amount = 1500.0, date = start.toString()))
            }
        }
        openProperty()
        click("وحدة 1")
        // The unit card counts the days until the start: 10.
        waitText("يبدأ خلال 10 يوم")
        click("سالم")
        waitText("يبدأ بعد 10 يوم")
        // Twelve monthly periods of 1000 are due over the term; 1500 of them is paid.
        waitText("10,500")
        compose.onNodeWithText("12,000").assertExists()
    }
}
