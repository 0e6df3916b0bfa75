/*
 * Drives saving and restoring the Excel copy and choosing the save folder. It publishes progress
 * as a SyncUiState, and the folder's presence, name and last save time as a FolderStatus. Save and
 * restore each set Syncing, wait for the sync manager, refresh the folder status, and then map the
 * SyncResult to a Success or Error with a user-facing message. Folder selection stores the folder
 * at once, reports the outcome and, only when access was granted, starts a save in the background.
 */
package com.alvolor.viewmodel

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alvolor.MyPropertiesApplication
import com.alvolor.sync.SyncResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel that drives the Excel backup, restore and folder selection.
 */
class SyncViewModel(application: Application) : AndroidViewModel(application) {

    private val app = getApplication<MyPropertiesApplication>()

    private val _state = MutableStateFlow<SyncUiState>(SyncUiState.Idle)
    val state: StateFlow<SyncUiState> = _state.asStateFlow()

    /**
     * This is read from the storage manager at construction and changes only when
     * refreshFolderStatus runs.
     */
    private val _folderStatus = MutableStateFlow(
        FolderStatus(app.storageManager.hasFolder(), app.storageManager.folderName, app.storageManager.lastSavedAt)
    )
    val folderStatus: StateFlow<FolderStatus> = _folderStatus.asStateFlow()

    /** Saves an Excel copy through the sync manager. */
    fun saveNow() {
        viewModelScope.launch {
            _state.value = SyncUiState.Syncing
            val result = app.syncManager.saveNow()
            // This runs before the final state is set, so the last-saved time is already current
            // when Success or Error appears.
            refreshFolderStatus()
            _state.value = when (result) {
                is SyncResult.Success -> SyncUiState.Success("تم حفظ نسخة Excel بنجاح")
                is SyncResult.Error -> SyncUiState.Error(result.message)
            }
        }
    }

    /** Restores the data through the sync manager. */
    fun restore() {
        viewModelScope.launch {
            _state.value = SyncUiState.Syncing
            val result = app.syncManager.restore()
            refreshFolderStatus()
            _state.value = when (result) {
                is SyncResult.Success ->
                    SyncUiState.Success("تم استرجاع البيانات من النسخة" + result.detail)
                is SyncResult.Error -> SyncUiState.Error(result.message)
            }
        }
    }

    /**
     * Called with the Uri of the picked folder. Stores the folder and, if access
     * was granted, saves right away.
     */
    fun onFolderSelected(uri: Uri) {
        val granted = app.storageManager.setFolder(uri)
        refreshFolderStatus()
        _state.value = if (granted) SyncUiState.Success("تم اختيار مكان الحفظ")
        else SyncUiState.Error("تعذر حفظ صلاحية الوصول للمجلد — جرّب مجلدًا آخر")
        // The result of this save never reaches state, so the selection message stays on screen
        // and only the folder status is refreshed afterward.
        if (granted) viewModelScope.launch {
            app.syncManager.saveNow()
            refreshFolderStatus()
        }
    }

    fun refreshFolderStatus() {
        _folderStatus.value = FolderStatus(
            app.storageManager.hasFolder(),
            app.storageManager.folderName,
            app.storageManager.lastSavedAt
        )
    }
}
