package com.alvolor.sync

/** Outcome of a sync attempt. */
sealed class SyncResult {
    /**
     * The default empty detail lets callers report success without text.
     */
    data class Success(val detail: String = "") : SyncResult()
    data class Error(val message: String) : SyncResult()
}
