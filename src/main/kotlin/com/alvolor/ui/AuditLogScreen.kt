/*
 * Shows the audit log as a scrolling list fed by AuditLogViewModel, with a spinner in place of the
 * list while it loads. Each entry becomes a row whose action and entity type codes are mapped to
 * display labels, and the action is also mapped to a color. The entry's timestamp is shown in the
 * device's local time.
 */
package com.alvolor.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.alvolor.model.AuditEntry
import com.alvolor.ui.theme.DangerRed
import com.alvolor.ui.theme.SuccessGreen
import com.alvolor.ui.theme.LightDivider
import com.alvolor.ui.theme.TextPrimary
import com.alvolor.ui.theme.TextSecondary
import com.alvolor.viewmodel.AuditLogViewModel
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Codes not listed here fall through and show as the raw code, so a new action still renders.
 */
private fun actionLabel(action: String) = when (action) {
    "add"      -> "إضافة"
    "delete"   -> "حذف"
    "update"   -> "تعديل"
    "renew"    -> "تجديد"
    "terminate"-> "إنهاء"
    "restore"  -> "استرجاع"
    else       -> action
}

/**
 * Only delete gets the danger color, and add and renew share the success color; update, terminate,
 * restore and any unknown code use the primary text color.
 */
private fun actionColor(action: String) = when (action) {
    "delete"   -> DangerRed
    "add"      -> SuccessGreen
    "renew"    -> SuccessGreen
    else       -> TextPrimary
}

/**
 * Entity types not listed here show their raw type string, as in actionLabel.
 */
private fun entityLabel(type: String) = when (type) {
    "property" -> "عقار"
    "unit"     -> "وحدة"
    "contract" -> "عقد"
    "payment"  -> "دفعة"
    "expense"  -> "مصروف"
    "document" -> "مستند"
    "backup"   -> "نسخة احتياطية"
    else       -> type
}

@Composable
fun AuditLogScreen(
    onBack: () -> Unit,
    viewModel: AuditLogViewModel = viewModel()
) {
    // Both flows are collected only while the lifecycle is at least STARTED.
    val entries by viewModel.entries.collectAsStateWithLifecycle()
    val isLoading by viewModel.isLoading.collectAsStateWithLifecycle()

    AppScaffold("سجل التعديلات", onBack = onBack) { padding ->
        if (isLoading) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else {
            // Keying by id keeps row identity stable as the list changes, and ids must be unique
            // or LazyColumn throws.
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(16.dp),
                content = {
                    items(entries, key = { it.id }) { entry ->
                        AuditEntryRow(entry)
                    }
                }
            )
        }
    }
}

/** One log line: the action and entity with its name, then the local time of the entry. */
@Composable
fun AuditEntryRow(entry: AuditEntry) {
    // Instant.parse accepts only ISO-8601 instants; if parsing or formatting fails, the raw
    // timestamp is shown unchanged.
    val time = runCatching {
        // The time is shown to the minute in the device's default zone.
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault()).format(Instant.parse(entry.timestamp))
    }.getOrDefault(entry.timestamp)
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Row {
            Text(actionLabel(entry.action), color = actionColor(entry.action), fontWeight = FontWeight.Bold)
            // The leading space separates the entity label from the bold action label.
            Text(" ${entityLabel(entry.entityType)}: ${entry.entityName}", color = TextPrimary)
        }
        Text(time, color = TextSecondary, fontSize = 12.sp)
    }
    // The divider sits outside the Column, so it draws below every row, including the last.
    Divider(color = LightDivider)
}
