/*
 * Checks the four main tabs of MainActivity against a fixed data set: two properties, three units,
 * an active and an expired monthly contract of 1000, one payment of 500 and two expenses, all
 * stored by launch before the activity starts. Tests switch tabs through selectable nodes, filter
 * with the search field and clickable chips, and open screens from each tab's actions, checking
 * which texts appear or vanish. Room answers off the main thread, so presence is awaited through
 * await and shown, while gone asserts at once without waiting.
 */
package com.alvolor.ui

import android.content.Intent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.alvolor.MainActivity
import com.alvolor.MyPropertiesApplication
import com.alvolor.forgetEarlierApplication
import com.alvolor.write
import com.alvolor.model.Contract
import com.alvolor.model.Expense
import com.alvolor.model.ExpenseCategory
import com.alvolor.model.Payment
import com.alvolor.model.PaymentFrequency
import com.alvolor.model.PaymentMethod
import com.alvolor.model.Property
import com.alvolor.model.PropertyUnit
import com.alvolor.stubs.FolderDocumentsProvider
import com.alvolor.stubs.LegacyQueryShadow
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.time.LocalDate

/** The main tabs and their actions, run through MainActivity on the app's own Room database. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1800dp", shadows = [LegacyQueryShadow::class])
class MainTabsTest {
    /**
     * Empty rule, since launch starts the activity itself through ActivityScenario.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<MyPropertiesApplication>()
    /**
     * Null until launch; close then skips it.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    private val today = LocalDate.now()

    private val tower = Property(name = "برج النخيل", createdAt = "2024-01-01", updatedAt = "2024-01-01")
    private val villa = Property(name = "فيلا الورود", createdAt = "2024-01-01", updatedAt = "2024-01-01")
    private val flat1 = PropertyUnit(idProperty = tower.id, unitName = "شقة 1")
    private val flat2 = PropertyUnit(idProperty = tower.id, unitName = "شقة 2")
    private val wing = PropertyUnit(idProperty = villa.id, unitName = "ملحق")
    /**
     * The active contract covers today (from 30 days before to 300 after), and the expired one
     * ended 40 days ago, so each property has one contract with a different status.
     */
    private val active = contract(flat1, "أحمد", today.minusDays(30), today.plusDays(300))
    private val expired = contract(wing, "خالد", today.minusDays(400), today.minusDays(40))

    private fun contract(unit: PropertyUnit, tenant: String, start: LocalDate, end: LocalDate) = Contract(
        idUnit = unit.id, tenantName = tenant, rentAmount = 1000.0, paymentMethod = PaymentMethod.BANK,
        paymentFrequency = PaymentFrequency.MONTHLY, startDate = start.toString(), endDate = end.toString(),
    )

    /** Seeds two properties with units, contracts, a payment and expenses, then starts the app past onboarding. */
    private fun launch() {
        app.storageManager.markOnboardingDone()
        // All rows are stored before the activity starts, so the first screen already reads them.
        app.write {
            with(app.repository) {
                listOf(tower, villa).forEach { insertProperty(it) }
                listOf(flat1, flat2, wing).forEach { insertUnit(it) }
                listOf(active, expired).forEach { insertContract(it) }
                insertPayment(Payment(idContract = active.id, amount = 500.0, date = today.toString()))
                insertExpense(Expense(idProperty = tower.id, date = "2024-05-01", amount = 300.0, category = ExpenseCategory.PLUMBING, notes = "تسريب المطبخ"))
                insertExpense(Expense(idProperty = villa.id, date = "2024-06-01", amount = 90.0, category = ExpenseCategory.ELECTRICITY, notes = "لمبات الممر"))
            }
        }
        scenario = ActivityScenario.launch(Intent(app, MainActivity::class.java))
        // The first property's name on screen marks home as loaded.
        shown("برج النخيل")
    }

    @Before fun freshViewModelFactory() = forgetEarlierApplication()

    @After fun close() { scenario?.close() }

    /**
     * Bottom bar items and property-screen tabs are the selectable nodes.
     */
    private fun tab(label: String) = rule.onNode(hasText(label) and isSelectable()).performClick()
    /**
     * Filter chips are matched as clickable nodes with that label.
     */
    private fun chip(label: String) = rule.onNode(hasText(label) and hasClickAction()).performClick()
    // Room loads off the main thread, outside what the compose rule waits for.
    private fun await(m: SemanticsMatcher) = rule.waitUntil(10_000) { rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
    private fun shown(text: String) = await(hasText(text, substring = true))
    /**
     * Asserts at once, without waiting.
     */
    private fun gone(text: String) = rule.onAllNodesWithText(text, substring = true).assertCountEquals(0)
    private fun search(text: String) {
        // The current tab has one search field, cleared before new text; an empty text just clears
        // it.
        await(hasSetTextAction())
        rule.onNode(hasSetTextAction()).run { performTextClearance(); if (text.isNotEmpty()) performTextInput(text) }
    }
    /**
     * Limits the match to dialog content, so an item with the same text behind the dialog is not
     * tapped.
     */
    private fun pick(text: String) = (hasText(text) and hasAnyAncestor(isDialog())).let { await(it); rule.onNode(it).performClick() }
    private fun back() = rule.onNodeWithContentDescription("رجوع").performClick()

    @Test
    fun homeListsPropertiesWithTheirStats() {
        launch()
        // The tower has one of its two units under the active contract; the villa's only unit has
        // an expired contract, so 0 of 1.
        shown("1/2 مؤجرة · 1 عقد")
        shown("0/1 مؤجرة · 1 عقد")
        shown("12,000 ر.س") // expected yearly income of the one active monthly contract
        await(hasText("500")) // received
        await(hasText("3")) // units
        shown("1 عقد منتهي")
    }

    @Test
    fun homeFiltersBySearchText() {
        launch()
        // Searching by part of the villa's name hides the tower.
        search("الورود")
        shown("فيلا الورود")
        gone("برج النخيل")
        search("")
        shown("برج النخيل")
    }

    @Test
    fun homeHidesAndShowsAmounts() {
        launch()
        rule.onNodeWithContentDescription("إخفاء المبالغ").performClick()
        // Hiding amounts swaps each figure for a mask.
        gone("12,000")
        shown("••••")
        rule.onNodeWithContentDescription("إظهار المبالغ").performClick()
        shown("12,000 ر.س")
        gone("••••")
    }

    @Test
    fun contractsTabFiltersByTextAndStatus() {
        launch()
        tab("العقود")
        shown("أحمد")
        shown("خالد")
        search("الورود") // property name
        shown("خالد")
        gone("أحمد")
        search("")
        // The status chip for ended contracts keeps only the expired one.
        chip("منتهٍ")
        shown("خالد")
        gone("أحمد")
        chip("الكل")
        shown("أحمد")
    }

    @Test
    fun expensesTabFiltersByTextAndCategory() {
        launch()
        tab("المصروفات")
        shown("تسريب المطبخ")
        shown("لمبات الممر")
        // Expense search matches the property name as well as the notes, here the villa's.
        search("الورود")
        shown("لمبات الممر")
        gone("تسريب المطبخ")
        search("")
        // The chip for the PLUMBING category leaves only the tower's expense.
        chip("سباكة")
        shown("تسريب المطبخ")
        gone("لمبات الممر")
    }

    @Test
    fun bottomBarSwitchesTabs() {
        launch()
        tab("العقود")
        // Each tab is recognised by a text only it shows.
        shown("إضافة عقد")
        gone("+ عقار جديد")
        tab("المصروفات")
        shown("بحث باسم العقار أو الملاحظات")
        tab("المزيد")
        shown("حفظ الآن")
        tab("الرئيسية")
        shown("+ عقار جديد")
    }

    @Test
    fun eachMainTabActionOpensItsScreen() {
        launch()
        rule.onNodeWithText("+ عقار جديد").performClick()
        shown("إضافة عقار"); back()
        rule.onNodeWithText("+ وحدة").performClick()
        // Adding a unit first asks for a property in a dialog.
        pick("فيلا الورود")
        shown("إضافة وحدة"); back()
        rule.onNodeWithText("+ دفعة").performClick()
        // The payment picker names each contract by tenant and unit.
        pick("أحمد — شقة 1")
        shown("تسجيل دفعة"); back()
        rule.onNodeWithText("فيلا الورود").performClick()
        shown("ملحق")
        // A contract added on the property screen is in home's payment picker; deleting its property takes it out.
        rule.onNodeWithText("عقد جديد").performClick()
        await(hasSetTextAction() and hasText("اسم المستأجر"))
        rule.onNode(hasSetTextAction() and hasText("اسم المستأجر")).performTextInput("سعد")
        rule.onNode(hasSetTextAction() and hasText("الإيجار")).performTextInput("1500")
        rule.onNodeWithText("حفظ").performClick()
        shown("العقود (2)"); back()
        rule.onNodeWithText("+ دفعة").performClick()
        pick("سعد — ملحق")
        shown("تسجيل دفعة"); back()
        // The delete icon on the villa's home card, found as a sibling of its title text.
        rule.onNode(hasContentDescription("حذف") and hasParent(hasText("فيلا الورود", substring = true))).performClick()
        // The confirm button inside the dialog.
        pick("حذف")
        rule.onNodeWithText("+ دفعة").performClick()
        await(hasText("أحمد — شقة 1") and hasAnyAncestor(isDialog()))
        // The new contract must leave the picker once its property is gone, while the tower's
        // contract stays.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("سعد — ملحق").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("إغلاق").performClick()

        tab("العقود")
        rule.onNodeWithText("إضافة عقد").performClick()
        pick("برج النخيل")
        // Adding a contract picks a property, then one of its units.
        pick("شقة 2")
        shown("عقد جديد"); back()
        rule.onNodeWithText("أحمد").performClick()
        shown("تفاصيل العقد"); back()

        tab("المزيد")
        rule.onNodeWithText("عرض التقارير المالية").performClick()
        shown("التقارير"); back()
        rule.onNodeWithText("سجل العمليات").performClick()
        shown("سجل التعديلات"); back()
        rule.onNodeWithText("مركز المساعدة").performClick()
        shown("مرحبًا بك في عقاراتي")
    }

    @Test
    fun homeSyncButtonSavesTheBackup() {
        // saf exposes treeUri, used as the backup folder setting, and folder, where the written
        // file is read back.
        val saf = FolderDocumentsProvider.register()
        launch()
        // The backup destination is set to the provider's tree before the sync tap.
        app.storageManager.setFolder(saf.treeUri)
        rule.onNodeWithContentDescription("مزامنة").performClick()
        // The save ends with its message; a save still running would outlive the test.
        rule.waitUntil(15_000) { rule.onAllNodesWithText("تم حفظ نسخة Excel بنجاح").fetchSemanticsNodes().isNotEmpty() }
        // A non-empty workbook in the folder shows the save reached the provider.
        assertTrue(File(saf.folder, "MyProperties.xlsx").length() > 0)
    }
}
