/*
 * Renders a padded column with a bold heading, a row of three equal-width figures for income,
 * expenses and their net, and an outlined button that exports a PDF report. The figures read their
 * State holders during composition, so a change in those values recomposes them. The button reads
 * the holders again when it is clicked.
 */
package com.alvolor.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alvolor.ui.theme.DangerRed
import com.alvolor.ui.theme.SuccessGreen
import com.alvolor.ui.theme.TextPrimary
import com.alvolor.viewmodel.MonthlySummary

@Composable
fun ColumnScope.ReportsSummaryContent(
    totalIncome: State<Double>,
    totalExpenses: State<Double>,
    monthly: State<List<MonthlySummary>>,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "ملخص آخر 12 شهرًا",
            color = TextPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(8.dp))
        Row(Modifier.fillMaxWidth()) {
            // Each figure gets weight 1f, so the three items split the row width equally.
            StatItem("إجمالي الدخل", formatAmount(totalIncome.value), SuccessGreen, Modifier.weight(1f))
            StatItem("إجمالي المصروفات", formatAmount(totalExpenses.value), DangerRed, Modifier.weight(1f))
            // Net is income minus expenses, so 1200 and 1500 give -300, shown in the danger
            // colour. Zero or more shows green.
            val net = totalIncome.value - totalExpenses.value
            StatItem("الصافي", formatAmount(net), if (net < 0) DangerRed else SuccessGreen, Modifier.weight(1f))
        }
        Spacer(Modifier.height(8.dp))
        // The context is captured here because the click lambda is not composable and cannot read
        // composition locals.
        val context = LocalContext.current
        AppOutlinedButton(
            onClick = {
                exportReportPdf(context, monthly.value, totalIncome.value, totalExpenses.value)
            },
            modifier = Modifier.fillMaxWidth(),
            content = { Text("📄 تصدير PDF") }
        )
    }
}
