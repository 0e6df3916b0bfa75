/*
 * Runs as a WorkManager coroutine job that checks every stored contract for reminders and posts at
 * most one notification per run. It loads all contracts and payments from the application's
 * repository. Each contract is then tested against three rules: ending soon, unpaid late amounts,
 * and starting soon. Each rule is gated by a notification preference and a per-contract throttle
 * check. Matching texts are collected per contract id, and the final branch picks a
 * contract-specific or a combined notification.
 */
package com.alvolor.notifications

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.alvolor.MyPropertiesApplication
import com.alvolor.business.BusinessRules
import com.alvolor.model.ContractStatus
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.UUID

/**
 * يجمع العقود التي تستحق تذكيراً ويرسل إشعاراً واحداً مجمّعاً.
 */
class ReminderWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // The cast throws if the application object is not a MyPropertiesApplication.
        val repo = (applicationContext as MyPropertiesApplication).repository
        val contracts = repo.getAllContracts()
        // Payments are grouped once up front, so each contract's lookup is a map read. A contract
        // with no payments has no key here.
        val paymentsByContract = repo.getAllPayments().groupBy { it.idContract }

        // Texts are keyed by contract, so the map's size counts contracts, not lines. A contract
        // can hold at most two lines, because an ACTIVE contract can match both the renewal and
        // the late rule.
        val lines = mutableMapOf<UUID, MutableList<String>>()

        fun add(contractId: UUID, text: String) {
            lines.getOrPut(contractId) { mutableListOf() }.add(text)
        }

        val renewalEnabled = NotificationPrefs.renewalEnabled(applicationContext)
        val lateEnabled = NotificationPrefs.lateEnabled(applicationContext)
        val reminderDays = NotificationPrefs.reminderDays(applicationContext).toLong()

        contracts.forEach { contract ->
            val status = BusinessRules.calculateContractStatus(contract)
            val id = contract.id.toString()

            // 1) تذكير العقد الساري قريب الانتهاء
            if (renewalEnabled && status == ContractStatus.ACTIVE) {
                val daysRemaining = BusinessRules.calculateDaysRemaining(contract)
                // The range is inclusive on both ends. With reminderDays 7, a daysRemaining of 7
                // qualifies and 8 does not, and negative values never do. Because of `&&`, the
                // throttle is only consulted for contracts already inside the window.
                if (daysRemaining in 0..reminderDays && NotificationPrefs.shouldSendRenewal(applicationContext, id)) {
                    add(contract.id, "ينتهي في ${contract.endDate}")
                }
            }

            // 2) تذكير العقد المتأخر
            if (lateEnabled) {
                if (status == ContractStatus.ACTIVE || status == ContractStatus.EXPIRED) {
                    // `orEmpty()` turns a missing group into an empty list, so contracts without
                    // payments are still evaluated.
                    val payments = paymentsByContract[contract.id].orEmpty()
                    val outstanding = BusinessRules.calculateLateOutstanding(contract, payments)
                    // The throttle is asked only when there is something to send, so it records sends only.
                    if (outstanding > 0.0 && NotificationPrefs.shouldSendLate(applicationContext, id)) {
                        val prefix = if (status == ContractStatus.EXPIRED) "عقد منتهٍ" else "عقد"
                        // "%.0f" rounds to a whole number using the default locale, so 1234.6
                        // becomes "1235".
                        add(contract.id, "$prefix: متبقي ${"%.0f".format(outstanding)} ر.س")
                    }
                }
            }

            // 3) تذكير العقد القادم قريب البدء
            if (renewalEnabled && status == ContractStatus.UPCOMING) {
                val start = BusinessRules.parseDateOrNull(contract.startDate)
                if (start != null) {
                    // The result is negative once the start date has passed. A start exactly 3
                    // days away qualifies, while 4 days away does not.
                    val daysUntilStart = ChronoUnit.DAYS.between(LocalDate.now(), start)
                    if (daysUntilStart in 0..3 && NotificationPrefs.shouldSendUpcoming(applicationContext, id)) {
                        add(contract.id, "يبدأ في ${contract.startDate}")
                    }
                }
            }
        }

        // إشعار واحد مجمّع إذا وُجدت تذكيرات — أو إشعار مخصص عند عقد واحد
        if (lines.isNotEmpty()) {
            // This counts contracts, so a single contract with two lines still gets the
            // contract-specific notification, with both lines joined.
            if (lines.size == 1) {
                // عقد واحد فقط: أرسل إشعاراً مخصصاً يحمل contractId
                val entry = lines.entries.first()
                NotificationHelper.showReminder(
                    applicationContext,
                    title = "تذكير عقاراتك",
                    message = entry.value.joinToString("\n"),
                    contractId = entry.key
                )
            } else {
                // `mutableMapOf` keeps insertion order, so lines appear in the order the contracts
                // were iterated.
                val body = lines.values.flatten().joinToString("\n")
                NotificationHelper.showReminder(
                    applicationContext,
                    title = "تذكيرات عقاراتك (${lines.size})",
                    message = body
                )
            }
        }

        // Success is returned even when nothing was sent.
        return Result.success()
    }
}
