package com.alvolor.sync

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.util.Log
import com.alvolor.excel.ExcelAdapter
import com.alvolor.model.Metadata
import com.alvolor.notifications.NotificationHelper
import com.alvolor.repository.Repository
import com.alvolor.storage.StorageManager
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Manages saving and restoring the Excel (.xlsx) backup in the user-chosen folder via SAF.
 *
 * Backup scheme — single active backup + rolling archives:
 *  - The user picks ONE generic folder ([StorageManager.folderUri]).
 *  - Backup keeps ONE active file: `MyProperties.xlsx`.
 *  - Every SAVE:
 *      1. copies the current `MyProperties.xlsx` into an archive
 *         `MyProperties-<yyyyMMdd-HHmmss>.xlsx` on the destination,
 *      2. keeps only the newest 5 archives (older ones are deleted),
 *      3. overwrites `MyProperties.xlsx` with the fresh workbook.
 *  - RESTORE reads only `MyProperties.xlsx`; archives live in the folder as
 *    older rollback copies for manual retrieval.
 */
class SyncManager(
    private val context: Context,
    private val repository: Repository,
    private val excelAdapter: ExcelAdapter,
    private val storageManager: StorageManager
) {

    companion object {
        const val FILE_NAME = "MyProperties.xlsx"
        private const val XLSX_MIME_TYPE =
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
        private const val MAX_ARCHIVES = 5
    }

    /**
     * Serializes saveNow and restore on this instance, so a restore cannot read the file while a
     * save is archiving or rewriting it.
     */
    private val fileMutex = Mutex()

    /** Writes the full dataset to the chosen folder as `MyProperties.xlsx` (archiving the old file first). */
    suspend fun saveNow(): SyncResult = withContext(Dispatchers.IO) {
        fileMutex.withLock {
            try {
                // Returning through return@withContext from inside withLock still releases
                // fileMutex, because withLock unlocks in a finally block. These early exits also
                // skip the error notification, which only the catch blocks send.
                val treeUri = currentTreeUri()
                    ?: return@withContext SyncResult.Error("لم يتم اختيار مكان الحفظ بعد")
                val resolver = context.contentResolver

                // 1) Preserve the current backup as a timestamped archive (best-effort).
                archivePreviousBackup(resolver, treeUri)
                // 2) Keep only the newest MAX_ARCHIVES archives.
                pruneArchives(resolver, treeUri)
                // 3) Overwrite/create the single active backup file.
                val fileUri = findOrCreateFile(resolver, treeUri)
                    ?: return@withContext SyncResult.Error(
                        "تعذر إنشاء الملف في المجلد المختار — جرّب «تغيير مكان الحفظ»"
                    )
                Log.d("SyncManager", "saveNow: writing to $fileUri")
                // Mode "wt" truncates the file, so a shorter workbook leaves none of the old
                // file's trailing bytes behind. Without it the .xlsx would be unreadable.
                val output = resolver.openOutputStream(fileUri, "wt")
                    ?: return@withContext SyncResult.Error("تعذر فتح الملف للكتابة")
                output.use {
                    excelAdapter.writeWorkbook(
                        repository.getAllProperties(),
                        repository.getAllUnits(),
                        repository.getAllContracts(),
                        repository.getAllExpenses(),
                        repository.getAllDocuments(),
                        repository.getAllPayments(),
                        it
                    )
                }
                // This stamp is set only after use has closed the stream without an exception, so
                // a failed write never moves the last-saved time.
                storageManager.lastSavedAt = System.currentTimeMillis()
                updateLocalMetadata()
                SyncResult.Success()
            } catch (e: Exception) {
                // Only the notification is rate-limited. The caller still receives an Error result
                // on every failure.
                notifyBackupError("تعذر حفظ النسخة الاحتياطية — تحقق من المجلد المختار")
                SyncResult.Error(friendlyMessage(e, "الحفظ"))
            }
        }
    }

    /** Reads `MyProperties.xlsx` from the chosen folder and replaces ALL local data. */
    suspend fun restore(): SyncResult = withContext(Dispatchers.IO) {
        fileMutex.withLock {
            try {
                val treeUri = currentTreeUri()
                    ?: return@withContext SyncResult.Error("لم يتم اختيار مكان الحفظ بعد")
                val resolver = context.contentResolver
                val fileUri = findExistingFile(resolver, treeUri)
                    ?: return@withContext SyncResult.Error(
                        "لا يوجد ملف «$FILE_NAME» في المجلد المختار"
                    )
                var skipNote = ""
                val stream = resolver.openInputStream(fileUri)
                    ?: return@withContext SyncResult.Error("تعذر فتح الملف للقراءة")
                stream.use {
                    val result = excelAdapter.readWorkbook(it)
                    // Any corruption that actually cost rows is surfaced to the
                    // user instead of vanishing silently.
                    if (result.skippedRows > 0) {
                        skipNote = " — تم تخطي ${result.skippedRows} صفًا تالفًا"
                    }
                    // readWorkbook runs before replaceAll. If parsing throws, the local data is
                    // left as it was instead of being partly replaced.
                    repository.replaceAll(
                        result.properties,
                        result.units,
                        result.contracts,
                        result.expenses,
                        result.documents,
                        result.payments
                    )
                }
                updateLocalMetadata()
                SyncResult.Success(skipNote)
            } catch (e: Exception) {
                notifyBackupError("تعذر استرجاع النسخة الاحتياطية — تحقق من الملف والمجلد")
                SyncResult.Error(friendlyMessage(e, "الاسترجاع"))
            }
        }
    }

    /** The chosen backup tree, but only if it is a real SAF `content://` tree. */
    private fun currentTreeUri(): Uri? {
        val raw = storageManager.folderUri ?: return null
        val uri = runCatching { Uri.parse(raw) }.getOrNull() ?: return null
        return if (uri.scheme == "content") uri else null
    }

    /**
     * Finds the active `MyProperties.xlsx` in [treeUri], or creates it.
     * Tries successively less assumption-heavy paths so a folder that rejects
     * one SAF call still gets a file: child-of-root → child-of-tree → legacy
     * direct document URI. Returns the created/opened document URI, or `null`
     * if the folder cannot be written to at all.
     */
    private fun findOrCreateFile(resolver: ContentResolver, treeUri: Uri): Uri? {
        // Reusing the existing file keeps saves as overwrites. Creating it again would add a
        // second document with the same display name.
        findExistingFile(resolver, treeUri)?.let { return it }

        // 1) canonical SAF create: parent document = the root of the tree.
        runCatching {
            val rootDocId = DocumentsContract.getTreeDocumentId(treeUri)
            val rootUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, rootDocId)
            DocumentsContract.createDocument(resolver, rootUri, XLSX_MIME_TYPE, FILE_NAME)
        }.getOrNull()?.let { return it }

        // 2) treeUri itself as the parent (SAF allows passing the tree URI).
        runCatching {
            DocumentsContract.createDocument(resolver, treeUri, XLSX_MIME_TYPE, FILE_NAME)
        }.getOrNull()?.let { return it }

        // 3) direct document URI "<rootDocId>/FILE_NAME"; a single byte is
        //    written to it so the provider materialises the file.
        runCatching {
            val rootDocId = DocumentsContract.getTreeDocumentId(treeUri)
            val fileUri = DocumentsContract.buildDocumentUriUsingTree(
                treeUri,
                "$rootDocId/$FILE_NAME"
            )
            // Writes a single zero byte. saveNow reopens the file with "wt", which truncates that
            // byte before writing the workbook.
            resolver.openOutputStream(fileUri, "wt")?.use { it.write(0) }
            fileUri
        }.getOrNull()?.let { return it }

        return null
    }

    /** The first document named [FILE_NAME] directly under the tree root, or null. */
    private fun findExistingFile(resolver: ContentResolver, treeUri: Uri): Uri? {
        return runCatching {
            val rootDocId = DocumentsContract.getTreeDocumentId(treeUri)
            val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, rootDocId)
            resolver.query(
                childrenUri,
                arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME),
                null, null, null
            )?.use { c ->
                var found: Uri? = null
                while (c.moveToNext()) {
                    // Only direct children of the tree root are searched, and the name must match
                    // exactly, including case.
                    if (c.getString(1) == FILE_NAME) {
                        found = DocumentsContract.buildDocumentUriUsingTree(treeUri, c.getString(0))
                        break
                    }
                }
                found
            }
        }.getOrNull()
    }

    private suspend fun updateLocalMetadata() {
        val existing = repository.getMetadata()
        // The existing schema version is kept, and it defaults to 1 when there is no metadata yet.
        val version = existing?.schemaVersion ?: 1
        val updated = Metadata(
            1,
            version,
            Instant.now().toString(),
            "local"
        )
        repository.insertMetadata(updated)
    }

    /**
     * Before overwriting, duplicates the current backup to a uniquely named
     * `MyProperties-<timestamp>.xlsx` archive alongside it, so the previous
     * version is always recoverable. Best-effort: if creating or copying the
     * archive fails, the original backup is simply left untouched.
     */
    private fun archivePreviousBackup(resolver: ContentResolver, treeUri: Uri) {
        val existingFile = findExistingFile(resolver, treeUri) ?: return
        val rootDocId = DocumentsContract.getTreeDocumentId(treeUri)
        val rootDocUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, rootDocId)

        // Locale.US keeps the digits ASCII whatever the device locale is, so the names still sort
        // as timestamps. The time is device-local, with one-second resolution.
        val timestamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        val archiveName = "MyProperties-$timestamp.xlsx"

        runCatching {
            val archiveUri = DocumentsContract.createDocument(
                resolver, rootDocUri, XLSX_MIME_TYPE, archiveName
            ) ?: return
            resolver.openInputStream(existingFile)?.use { input ->
                resolver.openOutputStream(archiveUri, "wt")?.use { output ->
                    input.copyTo(output)
                }
            }
        }
    }

    /**
     * Deletes archive copies beyond the newest [MAX_ARCHIVES] so they can't
     * pile up unbounded.
     * Archive names embed a sortable timestamp, so lexicographic order
     * equals chronological order. Best-effort: individual delete failures are skipped.
     */
    private fun pruneArchives(resolver: ContentResolver, treeUri: Uri) {
        val rootDocId = DocumentsContract.getTreeDocumentId(treeUri)
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, rootDocId)
        val archives = mutableListOf<Pair<String, String>>() // docId to displayName
        runCatching {
            resolver.query(
                childrenUri,
                arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME),
                null, null, null
            )?.use { c ->
                while (c.moveToNext()) {
                    // Rows with no display name are skipped, not counted as archives.
                    val name = c.getString(1) ?: continue
                    // The active file "MyProperties.xlsx" has no hyphen after the prefix, so it
                    // never matches and is never pruned.
                    if (name.startsWith("MyProperties-") && name.endsWith(".xlsx")) {
                        archives.add(c.getString(0) to name)
                    }
                }
            }
        }
        // With MAX_ARCHIVES or fewer archives nothing is deleted. This also covers a failed query,
        // which leaves the list empty.
        if (archives.size <= MAX_ARCHIVES) return
        // Example: 7 archives are sorted newest first, the first 5 are kept, and the 2 oldest are
        // deleted. A failed delete does not stop the rest.
        archives
            .sortedByDescending { it.second } // newest first (timestamp names)
            .drop(MAX_ARCHIVES)
            .forEach { (docId, _) ->
                runCatching {
                    DocumentsContract.deleteDocument(
                        resolver,
                        DocumentsContract.buildDocumentUriUsingTree(treeUri, docId)
                    )
                }
            }
    }

    /** Translates a raw sync exception into an actionable Arabic message for the UI. */
    private fun friendlyMessage(e: Exception, operation: String): String = when (e) {
        is SecurityException ->
            "تعذر الوصول إلى المجلد — قد تكون صلاحية الوصول انتهت. أعد اختيار مكان الحفظ"
        is IllegalArgumentException ->
            e.message.takeUnless { it.isNullOrBlank() } ?: "ملف النسخة الاحتياطية غير صالح"
        else ->
            "حدث خطأ غير متوقع أثناء $operation — حاول مرة أخرى"
    }

    /**
     * Local push notification for backup failures, rate-limited to once per
     * hour so a repeatedly failing save cannot spam the device.
     */
    private fun notifyBackupError(message: String) {
        val prefs = context.getSharedPreferences("sync_prefs", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // 60 × 60 × 1000 = 3,600,000 ms, which is one hour. With no stored value the default 0
        // makes the first failure always notify.
        if (now - prefs.getLong("last_error_notify", 0L) < 60L * 60L * 1000L) return
        // The time is stored before the notification is shown, so later failures within the hour
        // stay silent.
        prefs.edit().putLong("last_error_notify", now).apply()
        NotificationHelper.showReminder(context, "تنبيه النسخ الاحتياطي", message)
    }
}
