package com.alvolor.model

import java.util.UUID

/**
 * idUnit is null when the expense has no unit. Date is a plain, unchecked string.
 */
data class Expense(
    val id: UUID = UUID.randomUUID(),
    val idProperty: UUID,
    val idUnit: UUID? = null,
    val date: String,
    val amount: Double,
    val category: ExpenseCategory,
    val notes: String? = null
)
