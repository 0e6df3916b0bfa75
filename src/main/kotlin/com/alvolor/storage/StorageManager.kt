package com.alvolor.storage

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.provider.DocumentsContract

/**
 * Manages the user-chosen data folder via the Storage Access Framework (SAF).
 *
 * The chosen folder is persisted as an SAF tree URI together with a persistable
 * read/write permission grant, which survives app and device restarts.
 */
class StorageManager(context: Context) {

    /**
     * Keeps the application context, so a long-lived manager does not hold the passed-in one.
     */
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // ---- state -------------------------------------------------------------

    /** The currently chosen folder (SAF tree URI), or null if none chosen yet. */
    val folderUri: String?
        get() = prefs.getString(KEY_FOLDER_URI, null)

    /** Human-readable name of the chosen folder, for display. */
    val folderName: String?
        get() = prefs.getString(KEY_FOLDER_NAME, null)

    /** Timestamp of the last save, or 0 if nothing was saved yet. */
    var lastSavedAt: Long
        get() = prefs.getLong(KEY_LAST_SAVED_AT, 0L)
        set(timestamp) {
            // apply() writes to disk asynchronously. The new value is readable at once in memory.
            prefs.edit().putLong(KEY_LAST_SAVED_AT, timestamp).apply()
        }

    /**
     * A blank stored value counts as no folder.
     */
    fun hasFolder(): Boolean = !folderUri.isNullOrBlank()

    /** True until onboarding has been marked done. */
    val isFirstLaunch: Boolean
        get() = !prefs.getBoolean(KEY_ONBOARDING_DONE, false)

    fun markOnboardingDone() {
        prefs.edit().putBoolean(KEY_ONBOARDING_DONE, true).apply()
    }

    // ---- folder selection --------------------------------------------------

    /**
     * Persists [uri] and takes a persistable read/write permission grant so
     * the folder contents stay accessible across app and device restarts.
     *
     * Returns true if the permission grant succeeded and the folder is active.
     */
    fun setFolder(uri: Uri): Boolean {
        val resolver = appContext.contentResolver
        val flags =
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION

        // Taking the grant throws if the URI was not handed over with persistable access. Any
        // failure returns false and leaves the stored folder unchanged.
        val permissionGranted = try {
            resolver.takePersistableUriPermission(uri, flags)
            true
        } catch (e: Throwable) {
            false
        }
        if (!permissionGranted) return false

        // The name may be null if lookup failed. Storing null removes the key, so folderName reads
        // null.
        prefs.edit()
            .putString(KEY_FOLDER_URI, uri.toString())
            .putString(KEY_FOLDER_NAME, displayNameOf(uri))
            .apply()
        return true
    }

    /** Clears the chosen folder. Note: the persisted SAF grant is not revoked. */
    fun clearFolder() {
        prefs.edit()
            .remove(KEY_FOLDER_URI)
            .remove(KEY_FOLDER_NAME)
            .apply()
    }

    // ---- helpers -----------------------------------------------------------

    private fun displayNameOf(treeUri: Uri): String? {
        return try {
            // A tree URI names the whole subtree. Querying its name needs the document URI of the
            // tree's root.
            val docId = DocumentsContract.getTreeDocumentId(treeUri)
            val docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, docId)
            appContext.contentResolver
                .query(
                    docUri,
                    arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME),
                    null, null, null
                )
                ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
        } catch (e: Throwable) {
            null
        }
    }

    companion object {
        /**
         * Renaming these keys or the file makes saved choices unreadable.
         */
        private const val PREFS_NAME = "my_properties_storage"
        private const val KEY_FOLDER_URI = "folder_uri"
        private const val KEY_FOLDER_NAME = "folder_name"
        private const val KEY_LAST_SAVED_AT = "last_saved_at"
        private const val KEY_ONBOARDING_DONE = "onboarding_done"
    }
}
