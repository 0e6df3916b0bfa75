/*
 * Builds the "more" tab in Jetpack Compose. It has a backup card that drives SyncViewModel's save,
 * folder choice and restore, a notification preferences card, three navigation rows handed off to
 * caller callbacks, and a fixed about block. Folder choice goes through the system document-tree
 * picker, and the picked URI's read/write grant is persisted before the view model sees it.
 * Restore takes two steps: BackupCard only raises a flag owned by MoreTabScreen, and the dialog
 * there runs the restore. The notification controls keep local Compose state and write each change
 * straight to NotificationPrefs, while FolderStatus is only read and displayed.
 */
package com.alvolor.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.AlertDialog
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Scaffold
import androidx.compose.material.Switch
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alvolor.notifications.NotificationPrefs
import com.alvolor.ui.theme.AppBackground
import com.alvolor.ui.theme.Brand
import com.alvolor.ui.theme.SuccessGreen
import com.alvolor.ui.theme.TextPrimary
import com.alvolor.ui.theme.TextSecondary
import com.alvolor.ui.theme.WarningOrange
import com.alvolor.viewmodel.FolderStatus
import com.alvolor.viewmodel.SyncViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * folderStatus comes from the caller and is only shown here. The three navigation callbacks are
 * bound directly to clickable rows, so the screen itself holds no navigation logic.
 */
@Composable
fun MoreTabScreen(
    syncViewModel: SyncViewModel,
    folderStatus: FolderStatus,
    onOpenHelp: () -> Unit,
    onOpenReports: () -> Unit,
    onOpenAuditLog: () -> Unit,
) {
    val context = LocalContext.current
    // Plain remember is used, not rememberSaveable, so an open confirmation does not survive
    // activity recreation such as a rotation.
    var showRestoreConfirm by remember { mutableStateOf(false) }

    // The launcher has to be registered during composition. OpenDocumentTree takes an optional
    // starting location, and the null passed at launch lets the picker open wherever it defaults
    // to.
    val folderPickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri: Uri? ->
        if (uri != null) {
            val takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            // A tree grant from the picker lasts only for the current process unless it is
            // persisted. Without this call, saves to the folder after an app restart would lose
            // access. The flags ask for both read and write, matching what this picker contract
            // hands out.
            context.contentResolver.takePersistableUriPermission(uri, takeFlags)
            // The view model learns of the folder only after the grant is held, so it can write
            // there straight away.
            syncViewModel.onFolderSelected(uri)
        }
    }

    // The bar sits above the Scaffold instead of in its topBar slot. The scaffold's paddingValues
    // therefore contain no bar height and only keep content clear of any insets the scaffold
    // reports.
    Column(modifier = Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text(text = "المزيد", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold) },
            backgroundColor = Brand,
            contentColor = Color.White,
            elevation = 0.dp,
        )
        // The scaffold only paints AppBackground here. Inside it, verticalScroll comes before
        // padding(16.dp), so the 16dp margin scrolls with the content instead of staying fixed.
        Scaffold(
            backgroundColor = AppBackground,
        ) { paddingValues ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
            ) {
                // Backup & restore card
                BackupCard(
                    syncViewModel = syncViewModel,
                    folderStatus = folderStatus,
                    chooseFolder = { folderPickerLauncher.launch(null) },
                    onRestoreRequested = { showRestoreConfirm = true },
                )

                Spacer(Modifier.height(16.dp))

                // Notification settings section
                SectionCard(modifier = Modifier.fillMaxWidth()) {
                    // The composition's Context is passed down because the card uses it both to
                    // read starting values and to persist every change.
                    NotificationSettingsCard(context)
                }

                Spacer(Modifier.height(16.dp))

                // Reports section
                SectionCard(modifier = Modifier.fillMaxWidth()) {
                    // Because clickable comes before the vertical padding in the chain, the 12dp
                    // above and below the text is part of the touch target. The audit-log and help
                    // rows below repeat this pattern with their own callbacks.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = onOpenReports)
                            .padding(vertical = 12.dp),
                    ) {
                        Text(
                            text = "عرض التقارير المالية",
                            color = TextPrimary,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                        )
                        Text(
                            text = "ملخص تفصيلي للإيرادات والمصروفات",
                            color = TextSecondary,
                            fontSize = 12.sp,
                        )
                    }
                }

                Spacer(Modifier.height(16.dp))

                // Audit log section
                SectionCard(modifier = Modifier.fillMaxWidth()) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = onOpenAuditLog)
                            .padding(vertical = 12.dp),
                    ) {
                        Text(
                            text = "سجل العمليات",
                            color = TextPrimary,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                        )
                        Text(
                            text = "عرض سجل جميع التغييرات",
                            color = TextSecondary,
                            fontSize = 12.sp,
                        )
                    }
                }

                Spacer(Modifier.height(16.dp))

                // Help section
                SectionCard(modifier = Modifier.fillMaxWidth()) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = onOpenHelp)
                            .padding(vertical = 12.dp),
                    ) {
                        Text(
                            text = "مركز المساعدة",
                            color = TextPrimary,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                        )
                        Text(
                            text = "مواضيع شائعة وسياسات ومعلومات عن النسخة",
                            color = TextSecondary,
                            fontSize = 12.sp,
                        )
                    }
                }

                Spacer(Modifier.height(16.dp))

                // About section
                SectionCard(modifier = Modifier.fillMaxWidth()) {
                    // Nothing in the about block is clickable, and the version line is a fixed
                    // literal, not read from the installed package.
                    Text(
                        text = "عن التطبيق",
                        color = TextPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = "إصدار التطبيق",
                        color = TextPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    Text(
                        text = "2.0 – Android",
                        color = TextSecondary,
                        fontSize = 12.sp,
                    )
                }
            }
        }
    }

    // This dialog sits outside the scrolling column, so it shows over the whole screen. Restore
    // replaces the current data, so the card only raises this flag and restore runs only
    // after the user confirms. The flag is cleared first so the dialog closes even if the restore
    // takes a while.
    if (showRestoreConfirm) {
        // Tapping outside or pressing back goes through onDismissRequest, which only clears the
        // flag, so the only path to restore is the confirm button.
        AlertDialog(
            onDismissRequest = { showRestoreConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    showRestoreConfirm = false
                    syncViewModel.restore()
                }) { Text("نعم، استعادة", color = WarningOrange) }
            },
            dismissButton = {
                TextButton(onClick = { showRestoreConfirm = false }) { Text("إلغاء") }
            },
            title = { Text("استعادة الملف المحفوظ") },
            text = {
                Text("سيتم تحميل آخر نسخة محفوظة واستبدال البيانات الحالية. متابعة؟")
            },
        )
    }
}

/**
 * Of the card's three actions, only saving calls the view model directly. Folder choice and
 * restore go back through lambdas, because the picker launcher and the dialog flag live in
 * MoreTabScreen.
 */
@Composable
private fun BackupCard(
    syncViewModel: SyncViewModel,
    folderStatus: FolderStatus,
    chooseFolder: () -> Unit,
    onRestoreRequested: () -> Unit,
) {
    SectionCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = "الحفظ والنسخ الاحتياطي",
                color = TextPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(10.dp))
            // FolderStatusRow emits its Row, Spacer and Text with no wrapper, so they stack inside
            // this Column.
            FolderStatusRow(status = folderStatus)
            Spacer(Modifier.height(16.dp))
            // The save button has no guard on folderStatus.hasFolder, so it calls saveNow even
            // when no folder has been picked. What happens then is left to the view model.
            AppButton(
                onClick = { syncViewModel.saveNow() },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(backgroundColor = Brand),
            ) { Text("حفظ الآن") }
            Spacer(Modifier.height(8.dp))
            AppOutlinedButton(
                onClick = chooseFolder,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("اختيار مجلد الحفظ") }
            Spacer(Modifier.height(4.dp))
            TextButton(
                onClick = onRestoreRequested,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(text = "استعادة آخر ملف محفوظ", color = WarningOrange) }
            Spacer(Modifier.height(8.dp))
            // The timestamp is formatted again on every recomposition, so a new lastSavedAt from
            // the caller shows up at once. A value of 0 shows the never-saved text.
            Text(
                text = "آخر حفظ: ${formatLastSaved(folderStatus.lastSavedAt)}",
                color = TextSecondary,
                fontSize = 12.sp,
            )
        }
    }
}

@Composable
private fun FolderStatusRow(status: FolderStatus) {
    // Both branches share the same layout, a 10dp status dot, a title and a hint line. Only the
    // dot colour and the texts differ with hasFolder.
    if (status.hasFolder) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(10.dp)
                    .background(SuccessGreen, CircleShape)
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = "تم اختيار مكان الحفظ",
                color = TextPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )
        }
        Spacer(Modifier.height(4.dp))
        Text(
            text = "المجلد: ${status.folderName ?: ""}",
            color = TextSecondary,
            fontSize = 12.sp,
        )
    } else {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(10.dp)
                    .background(WarningOrange, CircleShape)
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = "لم يتم اختيار مكان الحفظ بعد",
                color = TextPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )
        }
        Spacer(Modifier.height(4.dp))
        Text(
            text = "اختر مجلدًا لتخزين نسخة Excel (يُفضَّل Google Drive للنسخ السحابي التلقائي).",
            color = TextSecondary,
            fontSize = 12.sp,
        )
    }
}

@Composable
fun NotificationSettingsCard(context: Context) {
    // The three values are read from NotificationPrefs once, when the card enters composition.
    // remember has no keys, so pref changes made elsewhere while the card is shown are not
    // reflected.
    var renewal by remember { mutableStateOf(NotificationPrefs.renewalEnabled(context)) }
    var late by remember { mutableStateOf(NotificationPrefs.lateEnabled(context)) }
    var days by remember { mutableStateOf(NotificationPrefs.reminderDays(context)) }

    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(text = "تذكير انتهاء العقود", color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                // days is interpolated here, so tapping a chip updates this subtitle in the same
                // recomposition.
                Text(text = "تنبيه قبل نهاية العقد بـ $days يومًا", color = TextSecondary, fontSize = 12.sp)
            }
            // Local state is set first so the switch moves at once, and the same callback persists
            // the new value. No rollback exists if persisting fails to take effect.
            Switch(
                checked = renewal,
                onCheckedChange = {
                    renewal = it
                    NotificationPrefs.setRenewalEnabled(context, it)
                },
            )
        }
        Spacer(Modifier.height(4.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(text = "تنبيه الدفعات المتأخرة", color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                Text(text = "للحالات المتأخرة حتى في العقود المنتهية", color = TextSecondary, fontSize = 12.sp)
            }
            Switch(
                checked = late,
                onCheckedChange = {
                    late = it
                    NotificationPrefs.setLateEnabled(context, it)
                },
            )
        }
        Spacer(Modifier.height(12.dp))
        Text(text = "نافذة التذكير قبل الانتهاء", color = TextSecondary, fontSize = 12.sp)
        Spacer(Modifier.height(4.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only 7, 15 and 30 are offered. If the stored reminderDays is some other value, say
            // 10, no chip is highlighted, yet the subtitle above still reads 10 until a chip is
            // tapped.
            for (opt in listOf(7, 15, 30)) {
                val selected = days == opt
                Text(
                    text = "$opt يوم",
                    modifier = Modifier
                        .clip(RoundedCornerShape(20.dp))
                        .background(if (selected) Brand else Color.White)
                        .border(1.dp, Brand, RoundedCornerShape(20.dp))
                        .clickable {
                            // Every tap writes to the prefs, including a tap on the chip that is
                            // already selected.
                            days = opt
                            NotificationPrefs.setReminderDays(context, opt)
                        }
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    color = if (selected) Color.White else Brand,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * timestamp is treated as epoch milliseconds, and 0 or negative means no save yet. A positive
 * value such as 86_400_000L prints as 02/01/1970 00:00 in a UTC default zone. Locale.US keeps
 * Western digits whatever the device language, while the time zone stays the device default. A new
 * formatter is built on each call.
 */
private fun formatLastSaved(timestamp: Long): String {
    if (timestamp <= 0L) return "لم يُحفظ بعد"
    val fmt = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US)
    return fmt.format(Date(timestamp))
}
