/*
 * Builds the home summary: a gradient hero card with the expected annual income, then a card with
 * three rows of stats. The rows hold the property, unit, active-contract and expired-contract
 * counts; the monthly and annual property income; and the ledger entry count with the paid and
 * unpaid totals. When hidden is true, every amount is replaced by a mask while the counts stay
 * visible. The hero's eye button calls onToggleHidden, so the caller can flip that flag.
 */
package com.alvolor.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alvolor.ui.theme.Brand
import com.alvolor.ui.theme.DangerRed
import com.alvolor.ui.theme.SuccessGreen
import com.alvolor.ui.theme.TextPrimary
import com.alvolor.ui.theme.WarningOrange

/** The home tab's totals: the expected yearly income on top, then counts, income and payments. */
@Composable
fun HomeStatsCard(
    propertyCount: Int,
    unitCount: Int,
    contractCount: Int,
    annualPropertyIncome: Double,
    monthlyPropertyIncome: Double,
    annualIncome: Double,
    hidden: Boolean,
    expiredContracts: Int,
    entryCount: Int,
    totalPaid: Double,
    totalUnpaid: Double,
    onToggleHidden: () -> Unit,
) {
    // Every amount goes through this mask, so hiding leaves only the counts readable.
    val amount = { value: Double -> if (hidden) "••••" else formatAmount(value) }
    Column(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
        // The hero masks its value itself and adds the currency suffix only when the value is
        // shown; the amount lambda adds no suffix.
        GradientHeroCard(
            value = if (hidden) "••••" else "${formatAmount(annualIncome)} ر.س",
            subtitle = "إجمالي الدخل السنوي المتوقع",
            amountsHidden = hidden,
            onToggleHidden = onToggleHidden,
        )
        Spacer(Modifier.height(12.dp))
        SectionCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp)) {
                // Each StatItem has weight(1f), so a row of four splits the width into quarters
                // and the two-item income row splits it into halves.
                Row(Modifier.fillMaxWidth()) {
                    StatItem("العقارات", "$propertyCount", TextPrimary, Modifier.weight(1f))
                    StatItem("الوحدات", "$unitCount", TextPrimary, Modifier.weight(1f))
                    StatItem("عقود نشطة", "$contractCount", SuccessGreen, Modifier.weight(1f))
                    StatItem("عقود منتهية", "$expiredContracts", DangerRed, Modifier.weight(1f))
                }
                Spacer(Modifier.height(12.dp))
                Row(Modifier.fillMaxWidth()) {
                    StatItem("الدخل الشهري", amount(monthlyPropertyIncome), Brand, Modifier.weight(1f))
                    StatItem("الدخل السنوي", amount(annualPropertyIncome), Brand, Modifier.weight(1f))
                }
                Spacer(Modifier.height(12.dp))
                Row(Modifier.fillMaxWidth()) {
                    // entryCount is a count, so it stays readable even while amounts are hidden.
                    StatItem("الدفعات", "$entryCount", TextPrimary, Modifier.weight(1f))
                    StatItem("المحصّل", amount(totalPaid), SuccessGreen, Modifier.weight(1f))
                    StatItem("المتبقي", amount(totalUnpaid), WarningOrange, Modifier.weight(1f))
                }
            }
        }
    }
}
