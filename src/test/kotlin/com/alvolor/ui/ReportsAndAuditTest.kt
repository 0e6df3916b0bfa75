package com.alvolor.ui

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.alvolor.MainActivity
import com.alvolor.MyPropertiesApplication
import com.alvolor.Shots
import com.alvolor.forgetEarlierApplication
import com.alvolor.waitForText
import com.alvolor.model.Contract
import com.alvolor.stubs.ShadowPdfDocument
import com.alvolor.model.Expense
import com.alvolor.model.ExpenseCategory
import com.alvolor.model.Payment
import com.alvolor.model.PaymentFrequency
import com.alvolor.model.PaymentMethod
import com.alvolor.model.Property
import com.alvolor.model.PropertyUnit
import com.alvolor.ui.theme.SuccessGreen
import com.alvolor.viewmodel.PropertyEditViewModel
import com.alvolor.viewmodel.ReportsViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.LocalDate
import java.time.YearMonth

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPdfDocument::class])
class ReportsAndAuditTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<MyPropertiesApplication>()
    private val repo get() = app.repository
    private val today = LocalDate.now()

    /** A contract with payments of 1000 this month, 500 three months ago and 700 thirteen months ago, and expenses of 200 and 100. */
    private fun seed(): Contract = runBlocking {
        val p = Property(name = "Tower", createdAt = "2025-01-01", updatedAt = "2025-01-01")
        val u = PropertyUnit(idProperty = p.id, unitName = "A1")
        val c = Contract(idUnit = u.id, tenantName = "Sara", rentAmount = 1000.0, paymentMethod = PaymentMethod.CASH,
            paymentFrequency = PaymentFrequency.MONTHLY, startDate = today.minusYears(2).toString(), endDate = today.plusYears(1).toString())
        repo.insertProperty(p); repo.insertUnit(u); repo.insertContract(c)
        listOf(0L to 1000.0, 3L to 500.0, 13L to 700.0).forEach { (m, a) ->
            repo.insertPayment(Payment(idContract = c.id, amount = a, date = today.minusMonths(m).toString()))
        }
        listOf(0L to 200.0, 3L to 100.0).forEach { (m, a) ->
            repo.insertExpense(Expense(idProperty = p.id, date = today.minusMonths(m).toString(), amount = a, category = ExpenseCategory.OTHER))
        }
        c
    }

    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun freshViewModelFactory() = forgetEarlierApplication()

    @After fun close() { scenario?.close() }

    private fun openFromMoreTab(entry: String) {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS) // the host's answer to MainActivity's request
        app.storageManager.markOnboardingDone()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("المزيد").performClick()
        compose.onNodeWithText(entry).performScrollTo().performClick()
    }

    /** Waits for the screen's view model to load from Room, then finds the text. */
    private fun shown(text: String) = compose.run {
        waitForText(text)
        onNodeWithText(text, substring = true)
    }

    /** Runs the main looper until [done]; the view models resume on it after Room's queries. */
    private fun until(done: () -> Boolean) {
        while (!done()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
    }

    @Test
    fun monthsAndTotalsCoverTheLastTwelveMonths() {
        seed()
        val vm = ReportsViewModel(app)
        until { !vm.isLoading.value }
        val monthly = vm.monthly.value
        assertEquals(12, monthly.size)
        assertEquals(YearMonth.now(), monthly.last().month)
        assertEquals(listOf(1000.0, 200.0, 800.0), monthly.last().let { listOf(it.income, it.expenses, it.net) })
        assertEquals(listOf(500.0, 100.0, 400.0), monthly[8].let { listOf(it.income, it.expenses, it.net) })
        assertEquals(2, monthly.count { it.income > 0 || it.expenses > 0 })
        assertEquals(1500.0, vm.totalIncome.value, 0.0)
        assertEquals(300.0, vm.totalExpenses.value, 0.0)
    }

    @Test
    fun reportsScreenShowsTheTotalsAndExportsAndSharesThePdf() {
        seed()
        openFromMoreTab("عرض التقارير المالية")
        shown("1,500 ر.س")
        compose.onNodeWithText("300 ر.س").assertExists()
        compose.onNodeWithText("1,200 ر.س").assertExists()

        compose.onNodeWithText("📄 تصدير PDF").performScrollTo().performClick()
        val file = File(app.filesDir, "documents/MyProperties-report.pdf")
        assertArrayEquals("%PDF".toByteArray(), file.readBytes().copyOf(4))
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("application/pdf", share.type)
        assertEquals(Uri.parse("content://com.alvolor.fileprovider/documents/MyProperties-report.pdf"),
            share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        assertTrue(share.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test @Config(qualifiers = "w400dp-h2000dp") @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun chartDrawsAnIncomeBarForEachOfTheTwelveMonths() {
        val c = seed()
        runBlocking { (1L..11L).forEach { repo.insertPayment(Payment(idContract = c.id, amount = 100.0, date = today.minusMonths(it).toString())) } }
        openFromMoreTab("عرض التقارير المالية")
        shown("2,600 ر.س")
        compose.waitForIdle()
        lateinit var shot: Bitmap
        scenario!!.onActivity { shot = Shots.draw(it.window.decorView) }
        // The most green runs of bar width (text strokes are thinner) that one row of pixels crosses.
        val green = SuccessGreen.toArgb()
        val bars = (0 until shot.height).maxOf { y ->
            Regex("G{6,}").findAll(String(CharArray(shot.width) { x -> if (shot.getPixel(x, y) == green) 'G' else '.' })).count()
        }
        assertEquals(12, bars)
    }

    @Test
    fun auditLogListsAnAddedPropertyAndADeletedContractNewestFirst() {
        val c = seed()
        val vm = PropertyEditViewModel(app)
        vm.setName("Palm Villa")
        vm.save(null)
        until { runBlocking { repo.getRecentAudits().isNotEmpty() } }
        runBlocking { repo.deleteContractCascade(c) }

        openFromMoreTab("سجل العمليات")
        val added = shown("عقار: Palm Villa").getUnclippedBoundsInRoot()
        val deleted = shown("عقد: Sara").getUnclippedBoundsInRoot()
        assertTrue(deleted.top < added.top)
        compose.onNodeWithText("إضافة").assertExists()
        compose.onNodeWithText("حذف").assertExists()
    }
}
