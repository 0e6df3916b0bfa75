/*
 * Fetches audit entries with getRecentAudits(50) when created and on each refresh, and exposes
 * them with a loading flag as read-only state flows.
 */
package com.alvolor.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alvolor.MyPropertiesApplication
import com.alvolor.model.AuditEntry
import com.alvolor.repository.Repository
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AuditLogViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast requires the app's Application to be MyPropertiesApplication; any other class
     * throws ClassCastException when the view model is built.
     */
    private val repository = (application as MyPropertiesApplication).repository

    private val _entries = MutableStateFlow<List<AuditEntry>>(emptyList())
    val entries: StateFlow<List<AuditEntry>> = _entries.asStateFlow()

    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    init { refresh() }

    fun refresh() {
        viewModelScope.launch {
            _entries.value = repository.getRecentAudits(50)
            // Cleared only after the entries are stored, so observers never see loading end with
            // the stale empty list.
            _isLoading.value = false
        }
    }
}
