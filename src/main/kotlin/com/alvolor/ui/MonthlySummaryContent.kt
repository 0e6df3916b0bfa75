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

import com.alvolor.ui.theme.dangerRed
import com.alvolor.ui.theme.successGreen
import com.alvolor.ui.theme.textPrimary
import com.alvolor.ui.theme.textSecondary
import com.alvolor.viewmodel.MonthlySummary

import java.time.format.DateTimeFormatter

/**
 * Holds one month's totals, which this row renders as a single line.
 */
class MonthlySummaryContent(val summary: MonthlySummary) {

    @Composable
    operator fun ColumnScope.invoke() {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f gives this column the width left over after the amount texts, which pushes
            // them to the row's end.
            Column(modifier = Modifier.weight(1f)) {
                // The month abbreviation follows the default locale, because ofPattern is given no
                // Locale.
                Text(
                    text = summary.month.format(DateTimeFormatter.ofPattern("MMM yyyy")),
                    color = textPrimary,
                    fontWeight = FontWeight.SemiBold
                )
                // Only the net line carries the currency suffix.
                Text(
                    text = "الصافي: ${formatAmount(summary.net)} ر.س",
                    color = textSecondary,
                    fontSize = 12.sp
                )
            }
            Text(
                text = "دخل ${formatAmount(summary.income)}",
                color = successGreen,
                fontSize = 12.sp
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = "مصروف ${formatAmount(summary.expenses)}",
                color = dangerRed,
                fontSize = 12.sp
            )
        }
    }
}
