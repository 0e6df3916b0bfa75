/*
 * Draws a card body with a header row showing "unit — property" and an optional status badge, then
 * a smaller line built by daysText when a status exists. The two names are read from State inside
 * the composable, so their changes trigger recomposition; status and days are fixed at
 * construction.
 */
package com.alvolor.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alvolor.model.ContractStatus
import com.alvolor.ui.theme.TextPrimary
import com.alvolor.ui.theme.TextSecondary

internal class SectionCardContent(
    private val status: ContractStatus?,
    private val unitName: State<String>,
    private val propertyName: State<String>,
    private val days: Long?
) {
    @Composable
    fun ColumnScope.Content() {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // weight(1f) gives the title all the row width the badge doesn't use, keeping the
                // badge at the right end.
                Text("${unitName.value} — ${propertyName.value}", color = TextPrimary, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                if (status != null) StatusBadge(status)
            }
            Spacer(Modifier.height(8.dp))
            // With a null status, neither badge nor days line appears; only the header and spacer
            // remain.
            if (status != null) {
                Text(daysText(status, days), color = TextSecondary, fontSize = 12.sp)
            }
        }
    }
}
