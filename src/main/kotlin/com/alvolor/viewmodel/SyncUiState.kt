package com.alvolor.viewmodel

/** UI state of a save, restore or folder selection. */
sealed interface SyncUiState {
    object Idle : SyncUiState
    object Syncing : SyncUiState
    /**
     * Success and Error carry the message shown to the user.
     */
    data class Success(val text: String) : SyncUiState
    data class Error(val text: String) : SyncUiState
}
