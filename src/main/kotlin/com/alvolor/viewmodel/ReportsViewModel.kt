/*
 * Builds a twelve-month income and expense report from the repository's payments and expenses, and
 * exposes it as state flows. Construction calls refresh, which loads every record in a coroutine
 * and buckets each one by the year-month of its parsed date. It then publishes the monthly
 * summaries and both totals, and clears the loading flag last.
 */
package com.alvolor.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alvolor.MyPropertiesApplication
import com.alvolor.business.BusinessRules
import java.time.YearMonth
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ReportsViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = (application as MyPropertiesApplication).repository

    private val _monthly = MutableStateFlow<List<MonthlySummary>>(emptyList())
    val monthly: StateFlow<List<MonthlySummary>> = _monthly.asStateFlow()

    private val _totalIncome = MutableStateFlow(0.0)
    val totalIncome: StateFlow<Double> = _totalIncome.asStateFlow()

    private val _totalExpenses = MutableStateFlow(0.0)
    val totalExpenses: StateFlow<Double> = _totalExpenses.asStateFlow()

    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    init { refresh() }

    fun refresh() {
        viewModelScope.launch {
            // Loading shows only while no summaries exist, so a later refresh keeps the previous
            // report on screen while it recomputes.
            if (_monthly.value.isEmpty()) _isLoading.value = true
            val payments = repository.getAllPayments()
            val expenses = repository.getAllExpenses()

            // The current month and the 11 before it (newest first; sorted below).
            val months = (0 until 12).map { YearMonth.now().minusMonths(it.toLong()) }
            // Every month starts at zero, so months with no records still appear in the report.
            val income = months.associateWith { 0.0 }.toMutableMap()
            val expense = months.associateWith { 0.0 }.toMutableMap()

            // Records whose date does not parse are skipped, and records outside the twelve months
            // are ignored.
            payments.forEach { p ->
                val ym = BusinessRules.parseDateOrNull(p.date)?.let { YearMonth.from(it) } ?: return@forEach
                if (ym in months) income[ym] = (income[ym] ?: 0.0) + p.amount
            }
            expenses.forEach { e ->
                val ym = BusinessRules.parseDateOrNull(e.date)?.let { YearMonth.from(it) } ?: return@forEach
                if (ym in months) expense[ym] = (expense[ym] ?: 0.0) + e.amount
            }

            // Net is income minus expenses, so 1000 in and 300 out gives 700; sorting by month
            // puts the oldest month first.
            val result = months.map { ym ->
                MonthlySummary(ym, income[ym] ?: 0.0, expense[ym] ?: 0.0, (income[ym] ?: 0.0) - (expense[ym] ?: 0.0))
            }.sortedBy { it.month }

            _monthly.value = result
            // The totals cover only the twelve months shown, not every record.
            _totalIncome.value = result.sumOf { it.income }
            _totalExpenses.value = result.sumOf { it.expenses }
            _isLoading.value = false
        }
    }
}
