/*
 * Builds the body of a reports section card as a lambda over ColumnScope, so the caller can place
 * it inside its own card column. The monthly summaries arrive as a Compose State whose value is
 * read only inside that lambda.
 */
package com.alvolor.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alvolor.ui.theme.DangerRed
import com.alvolor.ui.theme.SuccessGreen
import com.alvolor.ui.theme.TextPrimary
import com.alvolor.ui.theme.TextSecondary
import com.alvolor.viewmodel.MonthlySummary

// Section card body: monthly income/expenses chart with its legend.
internal fun reportsSectionContent(monthly: State<List<MonthlySummary>>): @Composable ColumnScope.() -> Unit = {
    Column(modifier = Modifier.padding(16.dp)) {
        Text("الدخل والمصروفات شهريًا", color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        // Reading monthly.value here, rather than when the lambda is built, lets Compose track the
        // read and redraw the chart when the list changes.
        MonthlyBarChart(monthly.value)
        Spacer(Modifier.height(8.dp))
        Row {
            // Each legend entry is a colored dot, a 4 dp gap and then its label, and the 12 dp
            // spacer separates the two entries.
            LegendDot(SuccessGreen); Spacer(Modifier.width(4.dp))
            Text("دخل", color = TextSecondary, fontSize = 12.sp)
            Spacer(Modifier.width(12.dp))
            LegendDot(DangerRed); Spacer(Modifier.width(4.dp))
            Text("مصروفات", color = TextSecondary, fontSize = 12.sp)
        }
    }
}
