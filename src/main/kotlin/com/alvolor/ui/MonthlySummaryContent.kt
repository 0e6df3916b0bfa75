/*
 * Renders one month's summary as a single padded row: a weighted left column with the month and
 * net amount, then income and expense figures at the right. The composable is an operator invoke
 * extension on ColumnScope, so it can only be called inside a Column's content lambda with this
 * instance in scope, e.g. with(content) { invoke() }.
 */
package com.alvolor.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alvolor.ui.theme.DangerRed
import com.alvolor.ui.theme.SuccessGreen
import com.alvolor.ui.theme.TextPrimary
import com.alvolor.ui.theme.TextSecondary
import com.alvolor.viewmodel.MonthlySummary

import java.time.format.DateTimeFormatter

class MonthlySummaryContent(val summary: MonthlySummary) {

    @Composable
    operator fun ColumnScope.invoke() {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives this column all the width left after the two fixed texts, so income
            // and expense stay at the row's end however long the month label is.
            Column(modifier = Modifier.weight(1f)) {
                // "MMM yyyy" yields an abbreviated month name and a four-digit year in the default
                // locale.
                Text(
                    text = summary.month.format(DateTimeFormatter.ofPattern("MMM yyyy")),
                    color = TextPrimary,
                    fontWeight = FontWeight.SemiBold
                )
                // Only the net line wraps the formatted amount in both a label prefix and a
                // currency suffix; income and expense below use a prefix alone.
                Text(
                    text = "الصافي: ${formatAmount(summary.net)} ر.س",
                    color = TextSecondary,
                    fontSize = 12.sp
                )
            }
            Text(
                text = "دخل ${formatAmount(summary.income)}",
                color = SuccessGreen,
                fontSize = 12.sp
            )
            // Keeps the income and expense figures from running together.
            Spacer(Modifier.width(8.dp))
            Text(
                text = "مصروف ${formatAmount(summary.expenses)}",
                color = DangerRed,
                fontSize = 12.sp
            )
        }
    }
}
