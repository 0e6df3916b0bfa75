/*
 * Runs the contract reminder worker directly and checks what Robolectric's notification manager
 * received. Each test stores its own properties, units, contracts and payments through the app's
 * repository before running the worker. Setup first waits for the run the app scheduled at
 * start-up to finish, so it cannot post alongside the test's runs. The tests cover end, start and
 * late-payment reminders, grouping into one notification and the seven-day repeat guard. They also
 * cover the settings that switch reminders off and the link that opens a contract's screen.
 */
package com.alvolor.notifications

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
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
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class ReminderWorkerTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<MyPropertiesApplication>()
    private val manager get() = app.getSystemService(NotificationManager::class.java)!!
    private val today = LocalDate.now()

    /**
     * Grants the permission and lets the run that the app scheduled through WorkManager at its start finish (it starts on
     * the main looper), so it cannot race the contracts a test stores; the next run is then a day away.
     */
    @Before fun grantAndAwaitTheScheduledRun() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        forgetEarlierApplication()
        val wm = WorkManager.getInstance(app)
        // Loops until the unique work "contract_reminders" is back in ENQUEUED with its next run
        // more than an hour away, which shows the start-up run is over. single() fails unless
        // exactly one such work exists.
        while (wm.getWorkInfosForUniqueWork("contract_reminders").get().single().let { it.state != WorkInfo.State.ENQUEUED || it.nextScheduleTimeMillis < System.currentTimeMillis() + 3_600_000 }) {
            // Each pass drains the main looper, where that run starts, then sleeps briefly so work
            // on other threads can move on.
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5)
        }
    }

    /** A yearly contract on a new unit, running from [start] to [end] days from today, with [paid] paid. */
    private fun contract(name: String, start: Long, end: Long, paid: Double = 12000.0, frequency: PaymentFrequency = PaymentFrequency.YEARLY) = runBlocking {
        // Each call makes a property and a unit of its own, so no two test contracts share a unit.
        val p = Property(name = "p-$name", createdAt = "2025-01-01", updatedAt = "2025-01-01")
        val u = PropertyUnit(idProperty = p.id, unitName = "u-$name")
        // Rent comes to 12000 a year in both cases: 12000 per yearly period, or 1000 per monthly
        // one.
        val c = Contract(idUnit = u.id, tenantName = name, rentAmount = 12000.0 / (if (frequency == PaymentFrequency.MONTHLY) 12 else 1),
            paymentMethod = PaymentMethod.CASH, paymentFrequency = frequency,
            startDate = today.plusDays(start).toString(), endDate = today.plusDays(end).toString())
        app.repository.insertProperty(p); app.repository.insertUnit(u); app.repository.insertContract(c)
        // A single payment dated on the start day; paid = 0 stores no payment at all.
        if (paid > 0) app.repository.insertPayment(Payment(idContract = c.id, amount = paid, date = c.startDate))
        c
    }

    private fun runWorker(): List<Notification> {
        // Builds the worker against this app and calls doWork itself, without going through
        // WorkManager's scheduling.
        val result = runBlocking { TestListenableWorkerBuilder<ReminderWorker>(app).build().doWork() }
        assertEquals(ListenableWorker.Result.success(), result)
        // Returns every notification posted so far, not only this run's, which is why tests call
        // cancelAll between runs.
        return shadowOf(manager).allNotifications
    }

    private val Notification.title get() = extras.getString(Notification.EXTRA_TITLE)
    /**
     * toString turns the text into a plain String, so it compares directly with string literals.
     */
    private val Notification.text get() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun oneContractEndingWithinTheReminderDaysGetsOneNotificationWithItsLink() {
        // Ends in 20 days, inside the default reminder window; the contract ending in 45 days lies
        // outside it, so exactly one notification posts.
        val c = contract("one", start = -300, end = 20)
        contract("later", start = -300, end = 45)

        val posted = runWorker().single()
        assertEquals("تذكير عقاراتك", posted.title)
        assertEquals("ينتهي في ${c.endDate}", posted.text)
        // The shadow returns the Intent the PendingIntent was built from, so its action and data
        // can be checked.
        val link = shadowOf(posted.contentIntent).savedIntent
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals(Uri.parse("myproperties://contract/${c.id}"), link.data)
    }

    @Test
    fun twoContractsGetOneGroupedNotificationTitledWithTheCount() {
        contract("a", start = -300, end = 5)
        contract("b", start = -300, end = 30)
        // Both contracts end within the window, yet single() shows they fold into one
        // notification. Its title carries the count and its text has one line per contract.
        val posted = runWorker().single()
        assertEquals("تذكيرات عقاراتك (2)", posted.title)
        assertEquals(2, posted.text.lines().size)
    }

    @Test
    fun lateReminderForAnActiveContractWithAnUnpaidPeriod() {
        // Three monthly periods have begun, one is paid; the end is far beyond the reminder days.
        contract("late", start = -65, end = 300, paid = 1000.0, frequency = PaymentFrequency.MONTHLY)
        // Three periods of 1000 have begun and 3000 is paid, so nothing is late here. Only the
        // first contract is reminded, for 3 × 1000 − 1000 = 2000, shown without decimals.
        contract("paidUp", start = -65, end = 300, paid = 3000.0, frequency = PaymentFrequency.MONTHLY)
        val posted = runWorker().single()
        assertEquals("تذكير عقاراتك", posted.title)
        assertEquals("عقد: متبقي 2000 ر.س", posted.text)
    }

    @Test
    fun noSecondReminderForTheSameContractWithinSevenDays() {
        contract("again", start = -300, end = 10, paid = 0.0)
        assertTrue(runWorker().single().text.contains("ينتهي"))
        manager.cancelAll()
        // The same contract is checked again at once: the seven-day guard holds it back, even
        // though its notification was cleared.
        assertTrue(runWorker().isEmpty())
        // A contract that owed nothing at the first run is reminded as soon as it is late.
        contract("upToDate", start = -10, end = 300, paid = 1000.0, frequency = PaymentFrequency.MONTHLY)
        // Started 10 days ago with 1000 paid, so its one begun monthly period is covered and
        // nothing is late.
        assertTrue(runWorker().isEmpty())
        // The only payment is removed, making that period late. This contract has not been
        // reminded before, so the guard does not stop it.
        runBlocking { app.repository.deletePayment(app.repository.getAllPayments().single()) }
        assertEquals("عقد: متبقي 1000 ر.س", runWorker().single().text)
        // An upcoming contract checked before its three-day window is reminded once inside it.
        manager.cancelAll()
        val upcoming = contract("upcoming", start = 10, end = 400)
        // Starts in 10 days, outside the start window, so nothing posts.
        assertTrue(runWorker().isEmpty())
        // Moving the start to two days ahead brings it inside three days, and since it was never
        // reminded it is reminded now.
        runBlocking { app.repository.updateContract(upcoming.copy(startDate = today.plusDays(2).toString())) }
        assertEquals("يبدأ في ${today.plusDays(2)}", runWorker().single().text)
    }

    @Test
    fun settingsInTheMoreTabTurnRemindersOffAndKeepTheDays() {
        contract("soon", start = -300, end = 5, paid = 0.0)
        // Skips onboarding so the launch lands on the main tabs.
        app.storageManager.markOnboardingDone()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("المزيد").performClick()
            // The pref is read straight after the click, so choosing the option stores it at once.
            compose.onNodeWithText("7 يوم").performScrollTo().performClick()
            assertEquals(7, NotificationPrefs.reminderDays(app))
            // There must be exactly two switches. Clicking each turns it off, and the prefs read
            // below show they are the renewal and late settings.
            compose.onAllNodes(isToggleable()).apply {
                assertEquals(2, fetchSemanticsNodes().size)
                (0..1).forEach { get(it).performClick().assertIsOff() }
            }
        }
        assertEquals(false, NotificationPrefs.renewalEnabled(app))
        assertEquals(false, NotificationPrefs.lateEnabled(app))
        // With both kinds switched off, even a contract ending in 5 days with nothing paid gets no
        // notification.
        assertTrue(runWorker().isEmpty())

        // Stored days are clamped to 1..60: 90 reads back as 60 and 0 as 1.
        NotificationPrefs.setReminderDays(app, 90)
        assertEquals(60, NotificationPrefs.reminderDays(app))
        NotificationPrefs.setReminderDays(app, 0)
        assertEquals(1, NotificationPrefs.reminderDays(app))
    }

    @Test
    fun theNotificationsLinkOpensThatContractsDetailScreen() {
        contract("Deep Link Tenant", start = -300, end = 20)
        val link = shadowOf(runWorker().single().contentIntent).savedIntent
        app.storageManager.markOnboardingDone()
        // This launch only receives the link and is closed at once; the activity it starts is then
        // taken from the shadow application.
        ActivityScenario.launch<MainActivity>(link).close()
        // Navigation restarts the task for a NEW_TASK link, as on a device; the restarted activity shows the contract.
        ActivityScenario.launch<MainActivity>(shadowOf(app).nextStartedActivity).use {
            compose.onNodeWithText("تفاصيل العقد").assertExists()
            // Waits because the contract's details load from Room off the main thread.
            compose.waitForText("Deep Link Tenant")
        }
    }
}
