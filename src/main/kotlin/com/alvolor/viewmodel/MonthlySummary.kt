package com.alvolor.viewmodel

import java.time.YearMonth

/** Income, expenses and net result for a single calendar month. */
data class MonthlySummary(
    val month: YearMonth,
    val income: Double,
    val expenses: Double,
    val net: Double
)
