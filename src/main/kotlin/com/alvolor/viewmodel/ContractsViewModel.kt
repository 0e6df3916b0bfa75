/*
 * Loads every contract, resolves its unit and property names, sorts the rows by end date, and
 * exposes them filtered by a text query and an optional status. Rows, query and status are
 * separate state flows, and combine re-runs the filter whenever any of them changes, so the
 * setters never refetch.
 */
package com.alvolor.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alvolor.MyPropertiesApplication
import com.alvolor.business.BusinessRules
import com.alvolor.model.ContractStatus
import com.alvolor.repository.Repository
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

class ContractsViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = (application as MyPropertiesApplication).repository

    private val _items = MutableStateFlow<List<ContractWithNames>>(emptyList())
    val items: StateFlow<List<ContractWithNames>> = _items.asStateFlow()

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    private val _statusFilter = MutableStateFlow<ContractStatus?>(null)
    val statusFilter: StateFlow<ContractStatus?> = _statusFilter.asStateFlow()

    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Runs only while observed, kept alive 5 s after the last subscriber leaves, and emits an
     * empty list until first computed.
     */
    val filteredItems: StateFlow<List<ContractWithNames>> =
        combine(_items, _searchQuery, _statusFilter) { items, query, status ->
            val trimmedQuery = query.trim()
            // A blank query matches every row; otherwise, e.g. " oak " trims to "oak" and matches
            // a property named "Oakridge" case-insensitively.
            items.filter { row ->
                val queryMatches = trimmedQuery.isBlank() ||
                    row.contract.tenantName.contains(trimmedQuery, ignoreCase = true) ||
                    row.unitName.contains(trimmedQuery, ignoreCase = true) ||
                    row.propertyName.contains(trimmedQuery, ignoreCase = true)
                // Status is recomputed for each row through BusinessRules on every emission.
                val statusMatches = status == null || BusinessRules.calculateContractStatus(row.contract) == status
                queryMatches && statusMatches
            }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    init { refresh() }

    fun setSearchQuery(query: String) { _searchQuery.value = query }
    fun setStatusFilter(status: ContractStatus?) { _statusFilter.value = status }

    fun refresh() {
        viewModelScope.launch {
            // Loading is flagged only when no rows exist yet, so later refreshes keep current rows
            // visible.
            if (_items.value.isEmpty()) _isLoading.value = true
            val contracts = repository.getAllContracts()
            val units = repository.getAllUnits().associateBy { it.id }
            val properties = repository.getAllProperties().associateBy { it.id }
            _items.value = contracts.map { contract ->
                val unit = units[contract.idUnit]
                // A missing unit or property yields empty names instead of dropping the contract.
                val property = unit?.let { properties[it.idProperty] }
                ContractWithNames(contract, unit?.unitName ?: "", property?.name ?: "")
            }.sortedBy { it.contract.endDate }
            _isLoading.value = false
        }
    }
}
