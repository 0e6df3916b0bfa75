/*
 * Renders the audit-log entry on the More tab: a bold heading, a smaller secondary description and
 * a text button, stacked top to bottom from the start edge inside 16dp padding with 6dp gaps. The
 * button runs the onOpenAuditLog callback given at construction, so the section shows no log
 * entries and leaves opening the log to its creator.
 */
package com.alvolor.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alvolor.ui.theme.TextPrimary
import com.alvolor.ui.theme.TextSecondary

/**
 * Keeping the callback as a field lets one instance be called like a composable function wherever
 * a section is needed.
 */
class MoreTabAuditLogSection(private val onOpenAuditLog: () -> Unit) {
    @Composable
    operator fun invoke(sectionCard: ColumnScope) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(text = "سجل التعديلات", color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            // The figure of 50 operations is only display text; nothing in this section limits or
            // counts entries.
            Text(text = "آخر 50 عملية (إضافة/تعديل/حذف) على بياناتك.", color = TextSecondary, fontSize = 12.sp)
            Spacer(Modifier.height(6.dp))
            TextButton(onClick = onOpenAuditLog, content = { Text("عرض السجل") })
        }
    }
}
