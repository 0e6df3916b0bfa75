/*
 * Loads all properties, units, contracts and payments from the application's repository and turns
 * them into per-property list rows plus screen-wide totals. refresh() is the only path that fills
 * the rows and totals; it runs once at construction and again after each deletion. The rows reach
 * the screen through filteredItems, which re-filters them whenever the rows or the search query
 * change. Totals are exposed both as state flows and as Compose state, and a one-shot message flow
 * reports deletions until consumeMessage clears it.
 */
package com.alvolor.viewmodel

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alvolor.MyPropertiesApplication
import com.alvolor.business.BusinessRules
import com.alvolor.model.ContractStatus
import com.alvolor.repository.Repository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** Drives the properties screen: list, search, summary banner values. */
class PropertyListViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Requires the Application to be a MyPropertiesApplication; any other Application makes this
     * cast throw when the view model is created.
     */
    private val repository = (application as MyPropertiesApplication).repository

    private val _items = MutableStateFlow<List<PropertyListItem>>(emptyList())
    val items = _items.asStateFlow()

    private val _searchQuery = MutableStateFlow("")
    val searchQuery = _searchQuery.asStateFlow()

    /**
     * Re-runs on every change to either the rows or the query, with the query trimmed before
     * matching: " villa " becomes "villa" and matches a property named "Sea Villa". The upstream
     * stays active for 5000 ms after the last collector leaves, and the value is an empty list
     * until the first combination.
     */
    val filteredItems: StateFlow<List<PropertyListItem>> =
        combine(_items, _searchQuery) { list, query ->
            if (query.isBlank()) list
            else {
                val q = query.trim()
                list.filter { it.property.name.contains(q, ignoreCase = true) }
            }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val _expiredContractCount = MutableStateFlow(0)
    val expiredContractCount = _expiredContractCount.asStateFlow()

    private val _totalAnnualIncome = MutableStateFlow(0.0)
    val totalAnnualIncome = _totalAnnualIncome.asStateFlow()

    // Home stats card figures, set together in refresh().
    var totalUnitCount by mutableStateOf(0); private set
    var totalActiveContractCount by mutableStateOf(0); private set
    var totalAnnualPropertyIncome by mutableStateOf(0.0); private set
    var totalMonthlyPropertyIncome by mutableStateOf(0.0); private set
    var totalLedgerEntryCount by mutableStateOf(0); private set
    var totalMoneyReceived by mutableStateOf(0.0); private set
    var totalMoneyRemaining by mutableStateOf(0.0); private set

    private val _amountsHidden = MutableStateFlow(false)
    /** When true, amounts are hidden. */
    val amountsHidden = _amountsHidden.asStateFlow()

    /**
     * Flips the current value, so two calls restore the original setting.
     */
    fun toggleAmountsHidden() {
        _amountsHidden.value = !_amountsHidden.value
    }

    private val _isLoading = MutableStateFlow(true)
    val isLoading = _isLoading.asStateFlow()

    private val _message = MutableStateFlow<String?>(null)
    val message = _message.asStateFlow()

    init { refresh() }

    fun refresh() {
        viewModelScope.launch {
            // The loading flag is raised only while no rows exist yet, so later refreshes keep
            // showing the previous list instead of a loading state.
            if (_items.value.isEmpty()) _isLoading.value = true
            val properties = repository.getAllProperties()
            val units = repository.getAllUnits()
            val contracts = repository.getAllContracts()
            val payments = repository.getAllPayments()
            _expiredContractCount.value = contracts.count {
                BusinessRules.calculateContractStatus(it) == ContractStatus.EXPIRED
            }
            // Builds one row per property from only the units whose idProperty matches it; a
            // property without units gets stats and income computed over an empty unit list and a
            // contract count of zero.
            _items.value = properties.map { p ->
                val propUnits = units.filter { it.idProperty == p.id }
                val unitIds = propUnits.map { it.id }.toSet()
                // Contract count covers every contract on one of this property's units
                PropertyListItem(
                    p,
                    BusinessRules.calculatePropertyStats(propUnits, contracts),
                    contracts.count { it.idUnit in unitIds },
                    BusinessRules.calculateTotalAnnualIncome(propUnits, contracts)
                )
            }
            // Sums the per-property incomes just built, so it must run after the rows are
            // assigned.
            _totalAnnualIncome.value = _items.value.sumOf { it.annualIncome }
            totalUnitCount = units.size
            totalActiveContractCount = contracts.count { BusinessRules.calculateContractStatus(it) == ContractStatus.ACTIVE }
            totalAnnualPropertyIncome = BusinessRules.calculateTotalAnnualIncome(units, contracts)
            // Derived from the annual figure, so an annual 24000.0 gives a monthly 2000.0.
            totalMonthlyPropertyIncome = totalAnnualPropertyIncome / 12
            totalLedgerEntryCount = payments.size
            totalMoneyReceived = payments.sumOf { it.amount }
            // What the contracts' whole terms still owe; an overpaid contract counts as zero.
            val paymentsByContract = payments.groupBy { it.idContract }
            // Contracts with no payments get an empty list. A contract whose outstanding amount
            // comes out as -500.0 adds 0.0 to the total.
            totalMoneyRemaining = contracts.sumOf {
                BusinessRules.calculateOutstanding(it, paymentsByContract[it.id].orEmpty()).coerceAtLeast(0.0)
            }
            _isLoading.value = false
        }
    }

    fun setSearchQuery(query: String) { _searchQuery.value = query }

    /**
     * Returns the launched Job. The follow-up refresh() starts its own coroutine, so the Job
     * completes before the reloaded rows arrive.
     */
    fun deleteProperty(item: PropertyListItem) =
        viewModelScope.launch {
            repository.deletePropertyCascade(item.property)
            _message.value = "تم حذف «${item.property.name}»"
            refresh()
        }

    /**
     * Resetting to null lets the screen show each message only once.
     */
    fun consumeMessage() { _message.value = null }
}
