/*
 * Pairs an expense with its property's name in one value.
 */
package com.alvolor.viewmodel

import com.alvolor.model.Expense

data class ExpenseWithProperty(val expense: Expense, val propertyName: String)
