/*
 * Loads expenses and properties from the repository, pairs each expense with its property's name,
 * and exposes the list plus a filtered view. refresh runs once at creation and can be called
 * again. The setters only update the query and category flows. filteredItems recomputes whenever
 * the items, query or category change.
 */
package com.alvolor.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alvolor.MyPropertiesApplication
import com.alvolor.model.ExpenseCategory
import com.alvolor.repository.Repository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ExpensesViewModel(application: Application) : AndroidViewModel(application) {

    private val repository: Repository = (application as MyPropertiesApplication).repository

    private val _items = MutableStateFlow<List<ExpenseWithProperty>>(emptyList())
    val items: StateFlow<List<ExpenseWithProperty>> = _items.asStateFlow()

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    private val _categoryFilter = MutableStateFlow<ExpenseCategory?>(null)
    val categoryFilter: StateFlow<ExpenseCategory?> = _categoryFilter.asStateFlow()

    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * This flow stays active for five seconds after its last collector stops and starts as an
     * empty list. For example, the query "  roof " trims to "roof" and matches notes or a property
     * name containing "Roof" in any case.
     */
    val filteredItems: StateFlow<List<ExpenseWithProperty>> =
        combine(_items, _searchQuery, _categoryFilter) { all, query, category ->
            val trimmed = query.trim()
            all.filter { item ->
                val matchesQuery = trimmed.isBlank() ||
                    item.expense.notes?.contains(trimmed, ignoreCase = true) == true ||
                    item.propertyName.contains(trimmed, ignoreCase = true)
                val matchesCategory = category == null ||
                    item.expense.category == category
                matchesQuery && matchesCategory
            }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    init {
        refresh()
    }

    fun setSearchQuery(query: String) {
        _searchQuery.value = query
    }

    fun setCategoryFilter(category: ExpenseCategory?) {
        _categoryFilter.value = category
    }

    fun refresh() {
        viewModelScope.launch {
            // The flag is raised only while the list is empty, so a later refresh keeps the
            // current items visible.
            if (_items.value.isEmpty()) _isLoading.value = true
            val expenses = repository.getAllExpenses()
            // An expense whose idProperty has no matching property gets an empty name. If ids
            // repeat, the last property wins.
            val propertyNames = repository.getAllProperties().associate { it.id to it.name }
            _items.value = expenses
                .map { ExpenseWithProperty(it, propertyNames[it.idProperty].orEmpty()) }
                .sortedByDescending { it.expense.date }
            _isLoading.value = false
        }
    }
}
