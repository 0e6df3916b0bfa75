/*
 * Renders a reports settings section with a bold heading, a short description line, and a text
 * button that runs the supplied callback to open the reports.
 */
package com.alvolor.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alvolor.ui.theme.TextPrimary
import com.alvolor.ui.theme.TextSecondary

/**
 * This class does not implement a function type. Callers reach it through its operator invoke with
 * call syntax, rather than handing the instance itself to a parameter typed as a ColumnScope
 * lambda.
 */
internal class ReportsSettingsContent(
    private val onOpenReports: () -> Unit
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text("التقارير", color = TextPrimary, fontWeight = FontWeight.Bold, fontSize = 16.sp)
            Spacer(Modifier.height(6.dp))
            Text("ملخص شهري للدخل والمصروفات والصافي مع رسم بياني.", color = TextSecondary, fontSize = 12.sp)
            Spacer(Modifier.height(6.dp))
            // The click handler is the constructor callback itself, so each tap calls it with no
            // state change here.
            TextButton(onClick = onOpenReports) { Text("عرض التقارير") }
        }
    }
}
